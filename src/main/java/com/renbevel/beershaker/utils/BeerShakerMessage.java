/*
 * Plain data holder for one message: an integer id, a type, the contact person's login, name and
 * Fb value, a status, the content and a time, all kept as public strings.
 */
package com.renbevel.beershaker.utils;

//Klasa wiadomości
public class BeerShakerMessage {
	//Przechowuje dane wiadomości
	public int id;
	public String type;
	public String contactPersonLogin;
	public String contactPersonName;
	public String contactPersonFb;
	public String status;
	public String content;
	public String time;
	
	public BeerShakerMessage(){
		
	}

	/**
	 * Leaves id at the int default 0; the eight-argument constructor below is the one that sets
	 * it.
	 */
	public BeerShakerMessage(String type, String contactPersonLogin,
			String contactPersonName, String contactPersonFb, String status,
			String content, String time) {
		super();
		
		this.type = type;
		this.contactPersonLogin = contactPersonLogin;
		this.contactPersonName = contactPersonName;
		this.contactPersonFb = contactPersonFb;
		this.status = status;
		this.content = content;
		this.time = time;
	}

	public BeerShakerMessage(int id, String type, String contactPersonLogin,
			String contactPersonName, String contactPersonFb, String status,
			String content, String time) {
		super();
		this.id = id;
		this.type = type;
		this.contactPersonLogin = contactPersonLogin;
		this.contactPersonName = contactPersonName;
		this.contactPersonFb = contactPersonFb;
		this.status = status;
		this.content = content;
		this.time = time;
	}
	
	
}
