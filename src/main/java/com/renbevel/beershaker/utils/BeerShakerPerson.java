/*
 * Holds a person's login, name and fbId as public strings and prints them as one comma-separated
 * line.
 */
package com.renbevel.beershaker.utils;

public class BeerShakerPerson {
	public String login;
	public String name;
	public String fbId;
	
	/**
	 * Empty strings rather than null, so toString on a default person gives ",,,".
	 */
	public BeerShakerPerson(){
		login = "";
		name = "";
		fbId = "";
	}
	
	public BeerShakerPerson(String login, String name, String fbId){
		this.login = login;
		this.name = name;
		this.fbId = fbId;
	}
	
	@Override
	//Metoda zwraca string toString()
	public String toString(){
		// A comma follows each field, so ("a","b","c") gives "a,b,c,".
		StringBuilder str = new StringBuilder();
		str.append(login).append(",");
		str.append(name).append(",");
		str.append(fbId).append(",");
	    return str.toString();
	}
}
