/*
 * Holds one club's stamp-card record as plain public fields, filled either empty or through the
 * seven-argument constructor, and shown by toString as one comma-separated line.
 */
package com.renbevel.beershaker.utils;

public class Stamp {

	public int clubId;
	public String clubName;
	public int clubLimit;
	public String prizeCategory;
	public String prizeName;
	public String prizePassword;
	public int userCounter;
	
	
	public Stamp(){}
	
	/**
	 * Prize name comes before prize category here, the same order as the table columns the
	 * database handler reads back.
	 */
	public Stamp(int cId, String cn, String pn, String pc, String pp, 
				int uc, int clubLimit){
		
		this.clubId = cId;
		this.clubName = cn;
		this.clubLimit = clubLimit;
		this.prizeCategory = pc;
		this.prizeName = pn;
		this.prizePassword = pp;
		this.userCounter = uc;
		
	}
	
	public String toString(){
		
		return 
				clubId+", "+
				clubName+", "+
				prizeName+", "+
				prizeCategory+", "+
				prizePassword+", "+
				userCounter+", "+
				clubLimit;
		
	}
	
}
