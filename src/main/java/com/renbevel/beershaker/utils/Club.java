/*
 * Plain holder for a club's id, name and probability; its text form is the name alone.
 */
package com.renbevel.beershaker.utils;

public class Club {
	public int id;
	public String name;
	public double probability;
	

	//konstruktor pusty
	public Club(){
	
		
	}
	
	//konstruktor z parametrami
	public Club (int id, String name, double probability){
			
		this.id = id;
		this.name = name;
		this.probability = probability;
	}	
	
	public String toString(){
		return name;
	}
}
