package com.renbevel.beershaker;

public final class Manifest {
	
  public static final class permission {
  
	//permission level
	//com.renbevel.beershaker.permission.C2D_MESSAGE = permission the application in external application can receive this permission
	public static final String C2D_MESSAGE = "com.renbevel.beershaker.permission.C2D_MESSAGE";
	
	 
  }
}
