/*
 * Plain holder for a history entry: category, date and time kept as text, plus an integer count.
 */
package com.renbevel.beershaker.utils;

public class HistoryElement {
	public String category;
	public String date;
	public String time;
	public int count;
	
	public HistoryElement(){
		
	}

	public HistoryElement(String category, String date, String time, int count) {
		super();
		this.category = category;
		this.date = date;
		this.time = time;
		this.count = count;
	}
	
	
}
