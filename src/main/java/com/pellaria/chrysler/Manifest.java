package com.pellaria.chrysler;

/**
 * Holds the app's custom permission names as string constants, shaped like Android's generated
 * Manifest class.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.pellaria.chrysler.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.pellaria.chrysler.permission.MAPS_RECEIVE";
	}
}
