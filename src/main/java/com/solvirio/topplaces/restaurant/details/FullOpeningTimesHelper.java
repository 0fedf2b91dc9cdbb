/*
 * Turns an opening-hours JSON object, with an open_now flag and a periods array of open/close day
 * and time pairs, into two views: a text for today's hours and a dialog listing every weekday.
 * getOpeningHoursToday must run first, because it stores the JSON that launchOpeningTimesDialog
 * later parses again into OpeningTimes entries, one per day with up to two time slots.
 * openFullTimesDialog inflates the layout, binds its text views through initViews and writes each
 * entry into that day's row. Both parsing paths also set openNow, which getOpenNow reads back.
 */
package com.solvirio.topplaces.restaurant.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvirio.topplaces.Application;
import com.solvirio.topplaces.R;
import com.solvirio.topplaces.Util.Utils;
import com.solvirio.topplaces.log.SmartLog;
import com.solvirio.topplaces.objects.OpeningTimes;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FullOpeningTimesHelper {
	Context context;
	Activity act;
	private String openingHoursJson;
	private TextView tvTitle;
	private TextView tvMonday, tvTuesday, tvWednesday, tvThursday, tvFriday, tvSaturday, tvSunday;
	private TextView tvMondayTimes1, tvMondayTimes2, tvTuesdayTimes1, tvTuesdayTimes2, tvWednesdayTimes1,
			tvWednesdayTimes2, tvThursdayTimes1, tvThursdayTimes2, tvFridayTimes1, tvFridayTimes2, tvSaturdayTimes1,
			tvSaturdayTimes2, tvSundayTimes1, tvSundayTimes2;
	private boolean hasOpeningTimes;
	/**
	 * Open state from the last parse: 0 when open_now is true, 1 when it is false or absent, and 2
	 * until any JSON has been parsed.
	 */
	private int openNow = 2; // default

	/**
	 * The context must be an Activity, or the cast throws; the activity supplies the layout
	 * inflater, strings and the isFinishing check.
	 */
	FullOpeningTimesHelper(Context context) {
		this .context = context;
		act = (Activity)context;
	}

	/**
	 * Does nothing until getOpeningHoursToday has stored non-empty JSON. A parse failure is
	 * logged, and any entries built before it are still shown; an empty list opens no dialog.
	 */
	public void launchOpeningTimesDialog() {
		if(openingHoursJson == null || openingHoursJson.isEmpty())
			return;
		boolean AmPm = Application.getPreferences().getAmPm();
		ArrayList<OpeningTimes> openingTimesList = new ArrayList<OpeningTimes>();
		int today = new Date().getDay();
		try {
			JSONObject hours = new JSONObject(openingHoursJson);
			if(hours.optBoolean("open_now")){
				openNow = 0;
			} else {
				openNow = 1;
			}
			JSONArray jsonArray = hours.optJSONArray("periods");
			if (jsonArray != null) {
				// Falls back to the application context when none was given, so each OpeningTimes
				// gets a context.
				Context tempContext = context != null ? context : Application.getContext();
				hasOpeningTimes = true;
				int len = jsonArray.length();
				for (int i = 0; i < len; i++) {
					JSONObject period = jsonArray.optJSONObject(i);
					if (period == null) {
						continue;
					}
					JSONObject periodClose = period.optJSONObject("close");
					JSONObject periodOpen = period.optJSONObject("open");
					// Days are read as 0 for Sunday up to 6 for Saturday, the same numbering as
					// Date.getDay and the switch in openFullTimesDialog.
					int openDay = periodOpen.optInt("day");
					String openTime = periodOpen.optString("time");
					// A period opening on day 0 at "0000" with no close marks the place as open
					// around the clock. One 24/7 entry replaces every other entry, so the loop stops.
					if(openDay == 0 && openTime != null && "0000".equals(openTime.trim()) && periodClose == null){
						OpeningTimes openingTimes = new OpeningTimes(tempContext, AmPm);
						openingTimes.setOpen247(true);
						openingTimesList.add(openingTimes);
						break;
					}							
					int closeDay = periodClose.optInt("day");				
					String closeTime = periodClose.optString("time");
					if(openTime != null) {
						openTime = Utils.convertToAmPm(openTime, AmPm);
					}
					if(closeTime != null) {
						closeTime = Utils.convertToAmPm(closeTime, AmPm);
					}
					String time = openTime + " - " + closeTime;
					time = time.replaceAll("null", ""); 
					boolean updDescription = false;
					// Merges periods by open day: a later period for a day already in the list
					// fills that entry's second slot. For example, Monday 1200-1500 then Monday
					// 1800-2300 gives one Monday entry with two times; any further Monday period
					// overwrites the second slot.
					if(!openingTimesList.isEmpty()) {
						for(int j=0; j < openingTimesList.size(); j++) {
							OpeningTimes openingTimes = openingTimesList.get(j);
							if(openingTimes.getDay() == openDay) {
								openingTimes.setClose2(closeTime);
								openingTimes.setOpen2(openTime);
								updDescription = true;
							}
						}
					}
					// Only the first period seen for a day creates a new entry.
					if(!updDescription) {
						OpeningTimes openingTimes = new OpeningTimes(tempContext, AmPm);
						openingTimes.setDay(openDay);
						openingTimes.setOpen(openTime);
						openingTimes.setClose(closeTime);
						openingTimesList.add(openingTimes);
					}
				}
			}
		} catch (Exception e) {
			SmartLog.e("FullOpeningTimesHelper", e);
		}
		// Showing the dialog is wrapped separately, so a failure there is logged instead of
		// reaching the caller.
		if(!openingTimesList.isEmpty()) {
			try {
				openFullTimesDialog(openingTimesList);
			} catch (Exception e) {
				SmartLog.e("FullOpeningTimesHelper", "unable to open full opening times dialog. " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Fills a freshly inflated layout on every call, so the rows of days with no entry keep the
	 * text the layout defines.
	 */
	private void openFullTimesDialog(ArrayList<OpeningTimes> openingTimesList) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		LinearLayout alertLayout = (LinearLayout)act.getLayoutInflater().inflate(R.layout.opening_hours_full, null);		
		initViews(alertLayout) ;
		for(int i =0; i < openingTimesList.size(); i++) {
			OpeningTimes openingTimes = openingTimesList.get(i);
			// A second-times row becomes visible only when its entry has two times; otherwise it
			// keeps its layout visibility.
			switch(openingTimes.getDay()) {
			case 0:
				// A 24/7 entry is the only entry in the list, because parsing stops once it is
				// added. The dialog is therefore shown here and the method returns.
				if(openingTimes.isOpen247()) {
					setAllTo247();
					try {
						dialog.setView(alertLayout);
						if(!act.isFinishing()) {
							dialog.show();
						}
					} catch (Exception e) {
						SmartLog.e("FullOpeningTimesHelper", "openFullTimesDialog", e);
					}
					return;
				} else {
					tvSundayTimes1.setText(openingTimes.getTime());
					if(openingTimes.hasTwoTimes()) {
						tvSundayTimes2.setText(openingTimes.getTime2());
						tvSundayTimes2.setVisibility(View.VISIBLE);
					}
				}
				break;
			case 1:					
				tvMondayTimes1.setText(openingTimes.getTime());
				if(openingTimes.hasTwoTimes()) {
					tvMondayTimes2.setText(openingTimes.getTime2());
					tvMondayTimes2.setVisibility(View.VISIBLE);
				}
				break;
			case 2:
				tvTuesdayTimes1.setText(openingTimes.getTime());
				if(openingTimes.hasTwoTimes()) {
					tvTuesdayTimes2.setText(openingTimes.getTime2());
					tvTuesdayTimes2.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				tvWednesdayTimes1.setText(openingTimes.getTime());
				if(openingTimes.hasTwoTimes()) {
					tvWednesdayTimes2.setText(openingTimes.getTime2());
					tvWednesdayTimes2.setVisibility(View.VISIBLE);
				}
				break;
			case 4:					
				tvThursdayTimes1.setText(openingTimes.getTime());
				if(openingTimes.hasTwoTimes()) {
					tvThursdayTimes2.setText(openingTimes.getTime2());
					tvThursdayTimes2.setVisibility(View.VISIBLE);
				}
				break;
			case 5:
				tvFridayTimes1.setText(openingTimes.getTime());
				if(openingTimes.hasTwoTimes()) {
					tvFridayTimes2.setText(openingTimes.getTime2());
					tvFridayTimes2.setVisibility(View.VISIBLE);
				}
				break;
			case 6:
				tvSaturdayTimes1.setText(openingTimes.getTime());
				if(openingTimes.hasTwoTimes()) {
					tvSaturdayTimes2.setText(openingTimes.getTime2());
					tvSaturdayTimes2.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
		try {
			dialog.setView(alertLayout);
			dialog.show();
		} catch (Exception e) {
			SmartLog.e("FullOpeningTimesHelper", "openFullTimesDialog", e);
		}				
	}	

	/**
	 * Sets only the first times row of each day; the second rows are left as the layout defines
	 * them.
	 */
	private void setAllTo247() {
		tvMondayTimes1.setText(R.string.open_24hours);
		tvTuesdayTimes1.setText(R.string.open_24hours);
		tvWednesdayTimes1.setText(R.string.open_24hours);
		tvThursdayTimes1.setText(R.string.open_24hours);
		tvFridayTimes1.setText(R.string.open_24hours);
		tvSaturdayTimes1.setText(R.string.open_24hours);
		tvSundayTimes1.setText(R.string.open_24hours);
	}

	/**
	 * Must run before any tv field is read, since those fields stay null until this binds them to
	 * the inflated layout. Each dialog rebinds them to its own layout.
	 */
	private void initViews(LinearLayout alertLayout) {
		tvTitle = (TextView)alertLayout.findViewById(R.id.dialog_title);
		Utils.setFontRobotBoldCondensed(context, tvTitle);
		tvMonday = (TextView)alertLayout.findViewById(R.id.opening_hours_day_monday);
		tvTuesday = (TextView)alertLayout.findViewById(R.id.opening_hours_day_tuesday);
		tvWednesday = (TextView)alertLayout.findViewById(R.id.opening_hours_day_wednesday);
		tvThursday = (TextView)alertLayout.findViewById(R.id.opening_hours_day_thursday);
		tvFriday = (TextView)alertLayout.findViewById(R.id.opening_hours_day_friday);
		tvSaturday = (TextView)alertLayout.findViewById(R.id.opening_hours_day_saturday);
		tvSunday = (TextView)alertLayout.findViewById(R.id.opening_hours_day_sunday);
		Utils.setFontRobotLightForOpeningTimes(context, tvMonday, tvTuesday, tvWednesday, tvThursday, tvFriday, tvSaturday, tvSunday);		
		tvMondayTimes1 = (TextView) alertLayout.findViewById(R.id.opening_hours_times_monday);
		tvMondayTimes2 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_monday2);
		tvTuesdayTimes1 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_tuesday);
		tvTuesdayTimes2 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_tuesday2);
		tvWednesdayTimes1 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_wednesday);
		tvWednesdayTimes2 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_wednesday2);
		tvThursdayTimes1 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_thursday);
		tvThursdayTimes2 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_thursday2);
		tvFridayTimes1 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_friday);
		tvFridayTimes2 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_friday2);
		tvSaturdayTimes1 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_saturday);
		tvSaturdayTimes2 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_saturday2);
		tvSundayTimes1 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_sunday);
		tvSundayTimes2 = (TextView)alertLayout.findViewById(R.id.opening_hours_times_sunday2);
		Utils.setFontRobotLightForOpeningTimes(context, 
				tvMondayTimes1, tvMondayTimes2, tvTuesdayTimes1, tvTuesdayTimes2, tvWednesdayTimes1, tvWednesdayTimes2, 
				tvThursdayTimes1, tvThursdayTimes2, tvFridayTimes1, tvFridayTimes2, tvSaturdayTimes1, tvSaturdayTimes2, 
				tvSundayTimes1, tvSundayTimes2);
	}

	/**
	 * Builds today's hours as "open - close", or as two lines for a split day. Returns null for
	 * empty input, for a missing periods array or when no period matches today. It also stores the
	 * JSON for launchOpeningTimesDialog and sets openNow, so this call prepares the helper.
	 */
	String getOpeningHoursToday(String openingHoursJson) {
		if(openingHoursJson == null || openingHoursJson.isEmpty())
			return null;
		String openingHourstoday = null;		
		boolean AmPm = Application.getPreferences().getAmPm();
		this.openingHoursJson = openingHoursJson;
		// Date.getDay gives 0 for Sunday to 6 for Saturday, and is compared directly with each
		// period's open day.
		int today = new Date().getDay();
		try {
			JSONObject hours = new JSONObject(openingHoursJson);
			if(hours.optBoolean("open_now")){
				openNow = 0;
			} else {
				openNow = 1;
			}
			JSONArray jsonArray = hours.optJSONArray("periods");
			if (jsonArray == null) {
				return null;
			}			
			String time2 = null;
			int len = jsonArray.length();
			for (int i = 0; i < len; i++) {
				JSONObject period = jsonArray.optJSONObject(i);
				if (period == null) {
					continue;
				}
				JSONObject periodClose = period.optJSONObject("close");
				JSONObject periodOpen = period.optJSONObject("open");
				int openDay = periodOpen.optInt("day");
				// Day 0 periods also pass this test on any weekday, so that the 24/7 check below
				// can see them.
				if(today == openDay || openDay == 0) {
					String time = periodOpen.optString("time");
					if(openDay == 0 && time != null && "0000".equals(time.trim()) && periodClose == null){
						openingHourstoday = act.getString(R.string.open) + " 24/7";
						break;
					}
					if(today == openDay) {
						int closeDay = periodClose.optInt("day");
						// The close time is kept only when it falls today or tomorrow, with (today
						// + 1) % 7 wrapping Saturday (6) to Sunday (0). A period that closes later
						// leaves time2 unset.
						if(today == closeDay || closeDay == (today + 1) % 7){ // check tomorrow as well
							time2 = periodClose.optString("time");
						}
						if(time != null) {
							time = Utils.convertToAmPm(time, AmPm);
						}
						if(time2 != null) {
							time2 = Utils.convertToAmPm(time2, AmPm);
						}
						openingHourstoday = time + " - " + time2;
						// Joining a null time2 writes the text "null", which this removes, so a
						// period without a usable close time reads as the open time followed by "
						// - ".
						openingHourstoday = openingHourstoday.replaceAll("null", ""); 

						// Only the period right after the match is checked for a second slot on
						// the same day. If it matches, its times go on a new line and the scan
						// ends.
						int next = i + 1;
						if(next < len) {
							period = jsonArray.optJSONObject(next);
							if (period == null){
								break;
							}
							periodClose = period.optJSONObject("close");
							periodOpen = period.optJSONObject("open");
							if(today == periodOpen.optInt("day")) {
								String nextCloseTime = null;
								time = periodOpen.optString("time");
								closeDay = periodClose.optInt("day");
								if(today == closeDay || closeDay == (today + 1) % 7){ // check tomorrow as well
									nextCloseTime = periodClose.optString("time");
								}
								if(time != null) {
									time = Utils.convertToAmPm(time, AmPm);
								}
								if(nextCloseTime != null) {
									nextCloseTime = Utils.convertToAmPm(nextCloseTime, AmPm);
								}
								openingHourstoday = openingHourstoday + "\n" + time + " - " + nextCloseTime;
								openingHourstoday = openingHourstoday.replaceAll("null", ""); 
								break;
							}
							// When the next period falls on another day, the scan continues from
							// that period.
							continue;
						}
						// The matched period is the last in the array, so the scan stops.
						break;
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged, and the text built so far is returned.
			SmartLog.e("FullOpeningTimesHelper", "getOpeningHoursToday", e);
		}
		return openingHourstoday;
	}

	/**
	 * Returns 2 until a parse has run, so call it after getOpeningHoursToday.
	 */
	public int getOpenNow() {
		return openNow;
	}
}
