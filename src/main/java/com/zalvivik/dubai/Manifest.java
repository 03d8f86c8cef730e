/*
 * Holds the custom C2D_MESSAGE permission name as a string constant for code.
 */
package com.zalvivik.dubai;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.zalvivik.dubai.permission.C2D_MESSAGE";
	}
}
