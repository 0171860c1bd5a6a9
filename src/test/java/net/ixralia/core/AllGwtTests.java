package net.ixralia.core;

import com.google.gwt.junit.tools.GWTTestSuite;

import junit.framework.Test;

import net.ixralia.core.api.gwt.ApiGwtTest;
import net.ixralia.core.container.model.gwt.ContainerGwtTest;
import net.ixralia.core.task.api.gwt.TaskGwtTest;

/**
 * Every GWT test, in one suite of one module so that GWT compiles them once.
 */
public class AllGwtTests {

	public static Test suite() {
		GWTTestSuite suite = new GWTTestSuite("GWT tests");
		suite.addTestSuite(ApiGwtTest.class);
		suite.addTestSuite(ContainerGwtTest.class);
		suite.addTestSuite(TaskGwtTest.class);
		return suite;
	}

}
