/*
 * Holds one day's opening hours, either as up to two open–close pairs of strings or as a
 * round-the-clock flag, and formats them with localized day names read from the app resources.
 * getDayOfWeek uses the day number as an index into the name table, so setDay should be called
 * first.
 */
package com.solvirio.topplaces.objects;

import android.content.Context;
import android.content.res.Resources;

import com.solvirio.topplaces.R;

/**
 * Class that represent a single day of the week
 */
public class OpeningTimes {
	private boolean open247 = false; 
	private String open, close, open2, close2;
	private String[] days;
	private Resources res;
	private int day;
	private boolean useAmPm;
	
	public OpeningTimes(Context context, boolean useAmPm) {
		this.useAmPm = useAmPm;
		res = context.getResources();
		// Slot 0 is empty so that day numbers map directly: 1 is Monday through 7 Sunday.
		if (!open247)
			days = new String[] {
			"", res.getString(R.string.monday),
				res.getString(R.string.tuesday),
				res.getString(R.string.wednesday),
				res.getString(R.string.thursday),
				res.getString(R.string.friday),
				res.getString(R.string.saturday),
				res.getString(R.string.sunday) };
	}

	public boolean isOpen247() {
		return open247;
	}

	public void setOpen247(boolean open247) {
		this.open247 = open247;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	public void setOpen2(String open2) {
		this.open2 = open2;
	}

	public void setClose(String close) {
		this.close = close;
	}

	public void setClose2(String close2) {
		this.close2 = close2;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}
	
	public String getDayOfWeek() {
		// The default day 0 yields an empty name; a day below 0 or above 7 throws
		// ArrayIndexOutOfBoundsException.
		return days[day];
	}
	
	public boolean hasTwoTimes() {
		// Only the second opening time decides this, so a set close2 with a null open2 counts as
		// one range.
		return open2 != null;
	}
	
	public String getTime() {
		if (open247) {
			return res.getString(R.string.open_24hours);
		}
		// An unset time prints as "null" in the concatenation and is stripped, so open "09:00"
		// with no close gives "09:00 - ".
		return (open + " - " + close).replaceAll("null", "");
	}
	
	public String getTime2() {
		return (open2 + " - " + close2).replaceAll("null", "");
	}

	@Override
	public String toString() {
		if (open247) return "open 24hours";
		return "\nday: " + getDayOfWeek() + " open1: " + open + " close1: " + close + " open2: " + open2 + " close2: " + close2;
	}
}
