/*
 * Declares Direction and Field, which pairs a column with a direction; the outer class holds no
 * fields.
 */
package net.ixralia.core.container.model;

public class SortDescriptor {

	public enum Direction {
		Asc, Desc
	}

	public static class Field {

		public String column;
		public Direction dir;

		public Field() {
		}

	}

	public SortDescriptor() {
	}

}
