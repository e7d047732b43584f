package com.renbevel.beershaker.utils;

	/**
	 * Global switch for debug logging, read by other classes.
	 */
	public final class CommonUtilities {
		//Jeœli zmienna loggable ma wartoœæ true, to wynik jest logowany
		public static boolean loggable = false;	
}
