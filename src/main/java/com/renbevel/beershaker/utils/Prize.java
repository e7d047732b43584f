/*
 * Holds one prize record in public fields and renders it as a single comma-separated line; the
 * constructors with arguments blank pass and date instead of leaving them null.
 */
package com.renbevel.beershaker.utils;

public class Prize
{
	public String category;
	public int clubId;
	public String prizeString;
	public String status;
	public String pass;
	public String date;
	public int prizeId;

	public Prize()
	{
		super();
		// The other fields keep Java defaults, so strings are null and both ids are zero.
		status = "NoPrize";
	}

	public Prize(String category, int clubId, String prizeString, String status)
	{
		super();
		this.category = category;
		this.clubId = clubId;
		this.prizeString = prizeString;
		this.status = status;
		this.pass = "";
		this.date = "";
	}

	public Prize(String category, int clubId, String prizeString, String status, int prizeId)
	{
		super();
		this.category = category;
		this.clubId = clubId;
		this.prizeString = prizeString;
		this.status = status;
		this.pass = "";
		this.date = "";
		this.prizeId = prizeId;
	}

	/**
	 * Writes six fields in fixed order, each followed by a comma, so new Prize("A", 3, "Beer",
	 * "Won") gives "A,3,Beer,Won,,,"; prizeId is never included.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(category).append(",");
		sb.append(clubId).append(",");
		sb.append(prizeString).append(",");
		sb.append(status).append(",");
		sb.append(pass).append(",");
		sb.append(date).append(",");
		return sb.toString();
	}

}
