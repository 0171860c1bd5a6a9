/*
 * Holds one email address with two Boolean flags, each of which may be null.
 */
package net.ixralia.core.api;

public class Email {

	public String address;
	public Boolean allAliases;
	public Boolean isDefault;

	public Email() {
	}

}
