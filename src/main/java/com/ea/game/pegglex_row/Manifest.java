/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.ea.game.pegglex_row;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.ea.game.pegglex_row.permission.C2D_MESSAGE";
	}
}
