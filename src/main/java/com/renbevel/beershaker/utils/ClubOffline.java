/*
 * Holds one club as kept in the local SQLite table: name, details, address, promotion fields, a
 * text with its category and a probability, keyed by the server's club id.
 */
package com.renbevel.beershaker.utils;

public class ClubOffline {
	public int id;
	public String name;
	public String clubDetails;
	public String clubAdress;
	public String promotion;
	public String promotionPassword;
	public String promotionDate;
	public String promotionCategory;
	public String clubString;
	public String clubStringCategory;
	/**
	 * No access modifier, so only classes in this package, such as the database handler, can read
	 * or set it.
	 */
	double probability;
	
	//konstruktor pusty
	public ClubOffline(){
	
		
	}
	
	//konstruktor z parametrami
	public ClubOffline(int id, 
			String name, 
			String clubDetails, 
			String clubAdress, 
			String promotion,
			String promotionPassword,
			String promotionDate,
			String promotionCategory,
			String clubString,
			String clubStringCategory,
			double probability){
			
		this.id = id;
		this.name = name;
		this.clubDetails = clubDetails;
		this.clubAdress = clubAdress;
		
		this.promotion = promotion;
		this.promotionPassword = promotionPassword;
		this.promotionDate = promotionDate;
		this.promotionCategory = promotionCategory;
		
		this.clubString = clubString;
		this.clubStringCategory = clubStringCategory;
		this.probability = probability;
	}	
	
	//Metoda zwraca nazwê klubu
	public String toString(){
		// Returns the name alone, so any text conversion of the club shows just its name.
		return name;
	}
}
