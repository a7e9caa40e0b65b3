/*
 * Holds an issue's original estimate, remaining estimate and time spent, each as a display string
 * and as seconds. Config reads the server's working-hours and format settings. parseInputTimeValue
 * turns input such as "1w 2d" into seconds, and format turns seconds back into text.
 * computeTimeTracking and create combine both to produce a new object whose strings are
 * regenerated from the seconds, and forUpdate turns an object into the JSON sent back to the
 * server.
 */
package com.torrinex.jiraddin.data;

import com.torrinex.itol.db.Default;
import com.torrinex.jiraddin.connect.JSObject;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TimeTracking implements Cloneable {

	/**
	 * The display strings and the second counts are set independently; only updateStringValues
	 * brings the strings in line with the seconds.
	 */
	private String originalEstimate;
	private String remainingEstimate;
	private String timeSpent;
	
	private int originalEstimateSeconds;
	private int remainingEstimateSeconds;
	private int timeSpentSeconds;

	public enum Format {
		Pretty,
		Days,
		Hours
	}
	
	public enum RemainingEstimateMode {
		Automatic,
		Keep, 
		Set,
		Reduce
	}
	
	public static class Config {
		/**
		 * These defaults stay in effect when fromJS gets a null object or meets a format or unit
		 * string it does not know.
		 */
		int hoursPerDay = 8;
		int daysPerWeek = 5;
		Format format = Format.Pretty;
		TimeUnit defaultTimeUnit = TimeUnit.MINUTES;
		boolean legacyMode = false;
		boolean copyCommentToWork = false;
		
		public static Config fromJS(JSObject jsobj) {
			Config ret = new Config();
			if (jsobj != null) {
				// When jsobj is not null, the timeTrackingConfiguration object inside it is read
				// without a null check.
				JSObject jstt = jsobj.getJSObject("timeTrackingConfiguration"); 
				ret.hoursPerDay = jstt.getInt(".workingHoursPerDay");
				ret.daysPerWeek = jstt.getInt(".workingDaysPerWeek");
				String sFormat = jstt.getString(".timeFormat");
				String sUnit = jstt.getString(".defaultUnit");
				switch (sFormat) {
				case "pretty": ret.format = Format.Pretty; break;
				case "days": ret.format = Format.Days; break;
				case "hours": ret.format = Format.Hours; break;
				}
				switch (sUnit) {
				case "week": ret.defaultTimeUnit = null; break; // TimeUnit has no week, null stands for weeks
				case "day": ret.defaultTimeUnit = TimeUnit.DAYS; break;
				case "hour": ret.defaultTimeUnit = TimeUnit.HOURS; break;
				case "minute": ret.defaultTimeUnit = TimeUnit.MINUTES; break;
				}
			}
			return ret;
		}
	}
	
	public TimeTracking() {
	}
	
	public TimeTracking(TimeTracking rhs) {
		originalEstimate = rhs.originalEstimate;
		originalEstimateSeconds = rhs.originalEstimateSeconds;
		remainingEstimate = rhs.remainingEstimate;
		remainingEstimateSeconds = rhs.remainingEstimateSeconds;
		timeSpent = rhs.timeSpent;
		timeSpentSeconds = rhs.timeSpentSeconds;
	}
	
	@Override
	public Object clone() {
		return new TimeTracking(this);
	}

	/**
	 * Returns null for null input. Otherwise it fills both the seconds and the strings exactly as
	 * the server sent them, without reformatting.
	 */
	public static Object fromJS(JSObject jsObj) {
		TimeTracking ret = null;
		if (jsObj != null) {
			int originalEstimateSeconds = jsObj.getInt("originalEstimateSeconds");
			int remainingEstimateSeconds = jsObj.getInt("remainingEstimateSeconds");
			int timeSpentSeconds = jsObj.getInt("timeSpentSeconds");
			String originalEstimate = jsObj.getString("originalEstimate");
			String remainingEstimate = jsObj.getString("remainingEstimate");
			String timeSpent = jsObj.getString("timeSpent");
			ret = new TimeTracking();
			ret.setOriginalEstimateSeconds(originalEstimateSeconds);
			ret.setRemainingEstimateSeconds(remainingEstimateSeconds);
			ret.setTimeSpentSeconds(timeSpentSeconds);
			ret.setOriginalEstimate(originalEstimate);
			ret.setRemainingEstimate(remainingEstimate);
			ret.setTimeSpent(timeSpent);
		}
		return ret;
	}

	/**
	 * Builds the update payload. Zero second counts and estimate strings that Default.value
	 * reduces to empty are left out, and time spent is never sent. Null or any other type yields
	 * JSONObject.NULL.
	 */
	public static Object forUpdate(Object obj) {
		Object ret = null;
		if (obj != null && obj instanceof TimeTracking) {
			TimeTracking timeTracking = (TimeTracking)obj;
			JSONObject jsObj = new JSONObject();
			if (timeTracking.getOriginalEstimateSeconds() != 0) {
				jsObj.put("originalEstimateSeconds", timeTracking.getOriginalEstimateSeconds());
			}
			if (timeTracking.getRemainingEstimateSeconds() != 0) {
			    jsObj.put("remainingEstimateSeconds", timeTracking.getRemainingEstimateSeconds());
			}
			if (!Default.value(timeTracking.getOriginalEstimate()).isEmpty()) {
				jsObj.put("originalEstimate", timeTracking.getOriginalEstimate());
			}
			if (!Default.value(timeTracking.getRemainingEstimate()).isEmpty()) {
				jsObj.put("remainingEstimate", timeTracking.getRemainingEstimate());
			}
			ret = jsObj;
		}
		else {
			ret = JSONObject.NULL;
		}
		return ret;
	}

	public String getOriginalEstimate() {
		return originalEstimate;
	}

	public void setOriginalEstimate(String originalEstimate) {
		this.originalEstimate = originalEstimate;
	}

	public String getRemainingEstimate() {
		return remainingEstimate;
	}

	public void setRemainingEstimate(String remainingEstimate) {
		this.remainingEstimate = remainingEstimate;
	}

	public String getTimeSpent() {
		return timeSpent;
	}

	public void setTimeSpent(String timeSpent) {
		this.timeSpent = timeSpent;
	}

	public int getOriginalEstimateSeconds() {
		return originalEstimateSeconds;
	}

	public void setOriginalEstimateSeconds(int originalEstimateSeconds) {
		this.originalEstimateSeconds = originalEstimateSeconds;
	}

	public int getRemainingEstimateSeconds() {
		return remainingEstimateSeconds;
	}

	public void setRemainingEstimateSeconds(int remainingEstimateSeconds) {
		this.remainingEstimateSeconds = remainingEstimateSeconds;
	}

	public int getTimeSpentSeconds() {
		return timeSpentSeconds;
	}

	public void setTimeSpentSeconds(int timeSpentSeconds) {
		this.timeSpentSeconds = timeSpentSeconds;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((originalEstimate == null) ? 0 : originalEstimate.hashCode());
		result = prime * result + originalEstimateSeconds;
		result = prime * result + ((remainingEstimate == null) ? 0 : remainingEstimate.hashCode());
		result = prime * result + remainingEstimateSeconds;
		result = prime * result + ((timeSpent == null) ? 0 : timeSpent.hashCode());
		result = prime * result + timeSpentSeconds;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TimeTracking other = (TimeTracking) obj;
		if (originalEstimate == null) {
			if (other.originalEstimate != null)
				return false;
		} else if (!originalEstimate.equals(other.originalEstimate))
			return false;
		if (originalEstimateSeconds != other.originalEstimateSeconds)
			return false;
		if (remainingEstimate == null) {
			if (other.remainingEstimate != null)
				return false;
		} else if (!remainingEstimate.equals(other.remainingEstimate))
			return false;
		if (remainingEstimateSeconds != other.remainingEstimateSeconds)
			return false;
		if (timeSpent == null) {
			if (other.timeSpent != null)
				return false;
		} else if (!timeSpent.equals(other.timeSpent))
			return false;
		if (timeSpentSeconds != other.timeSpentSeconds)
			return false;
		return true;
	}
	
	/**
	 * Splits seconds into weeks, days, hours and minutes using the configured working day and
	 * week, and drops any leftover under a minute. With 8h days and 5-day weeks, 183600 seconds
	 * gives 1 week (144000), 1 day (28800) and 3 hours (10800). That renders as "1w 1d 3h" in
	 * Pretty, "6d 3h" in Days and "51h" in Hours.
	 */
	public static String format(Config config, int seconds) {
		StringBuilder sbuf = new StringBuilder();
    	// Locale-dependent number output with at most one decimal, so 90 minutes in Hours format
    	// becomes 1.5h.
    	NumberFormat nf = NumberFormat.getNumberInstance();
    	nf.setMaximumFractionDigits(1);
		final int secondsPerMinute = 60;
		final int secondsPerHour = 60*60;
		final int secondsPerDay = config.hoursPerDay*secondsPerHour;
		final int secondsPerWeek = config.daysPerWeek*secondsPerDay;
		int remaining = seconds;
		int weeks = seconds / secondsPerWeek;
		remaining -= weeks*secondsPerWeek;
		int days = remaining / secondsPerDay;
		remaining -= days*secondsPerDay;
		int hours = remaining / secondsPerHour;
		remaining -= hours*secondsPerHour;
		int minutes = remaining/secondsPerMinute;
		
		switch (config.format) {
		
		case Pretty:
			if (weeks != 0) {
				sbuf.append(weeks); sbuf.append("w ");
			}
			if (days != 0) {
				sbuf.append(days); sbuf.append("d ");
			}
			if (hours != 0) {
				sbuf.append(hours); sbuf.append("h ");
			}
			if (minutes != 0) {
				sbuf.append(minutes); sbuf.append("m ");
			}
			break;
		case Days:
			// In Days format, whole weeks are folded into days, and hours with minutes become one
			// fractional hour value.
			if (weeks != 0 || days != 0) {
	 			sbuf.append(weeks* config.daysPerWeek + days); sbuf.append("d ");
			}
			if (hours != 0 || minutes != 0) {
				sbuf.append(nf.format(hours + minutes / 60.0)); sbuf.append("h ");
			}
			break;
		case Hours:
			double h = weeks * config.daysPerWeek * config.hoursPerDay + 
					   days  * config.hoursPerDay + 
					   hours + minutes / 60.0;
			sbuf.append(nf.format(h)); sbuf.append("h ");
			break;
		}
		
		// Trims the trailing space left after the last unit. Zero seconds in Pretty or Days format
		// produce an empty string.
		if (sbuf.length() > 1) {
			sbuf.setLength(sbuf.length()-1);
		}
		
		return sbuf.toString();
	}

	/**
	 * Sums every space-separated item, using its last letter (w, d, h, m) as the unit. Other items
	 * use the configured default unit, where null means weeks. With the defaults, "1w 2d 30m"
	 * gives 144000 + 57600 + 1800 = 203400 seconds. timeValue must not be null; an empty string
	 * gives 0.
	 */
	public static int parseInputTimeValue(Config config, String timeValue) {
		
		// space separated items
		String[] items = timeValue.split(" ");
		
		double seconds = 0;

		final int secondsPerMinute = 60;
		final int secondsPerHour = 60*60;
		final int secondsPerDay = config.hoursPerDay*secondsPerHour;
		final int secondsPerWeek = config.daysPerWeek*secondsPerDay;
		
    	try {
			// Parsing follows the default locale's decimal separator, so "1.5h" may read as 5400
			// seconds. NumberFormat.parse reads only a leading number, so trailing text after it
			// is ignored.
			NumberFormat nf = NumberFormat.getInstance();
    		for (String item : items) {
    			if (!item.isEmpty()) {
    				char c = item.charAt(item.length()-1);
    				switch (c) {
					case 'w': { // week
		                seconds += nf.parse(item.substring(0, item.length()-1)).doubleValue() *
		                		   secondsPerWeek;
		                break;
					}
					case 'd': { // day
		                seconds += nf.parse(item.substring(0, item.length()-1)).doubleValue() *
		                		   secondsPerDay;
		                break; 
					}
					case 'h': { // hour
		                seconds += nf.parse(item.substring(0, item.length()-1)).doubleValue() *
		                		   secondsPerHour;
		                break;
					}
					case 'm': { // minutes
						seconds += nf.parse(item.substring(0, item.length()-1)).doubleValue() * 
								   secondsPerMinute;
		                break;
					}
					
					default:
						if (config.defaultTimeUnit == null) {
			                seconds += nf.parse(item).doubleValue()*secondsPerWeek;
						}
						else {
							// Default units other than days, hours, minutes or seconds add
							// nothing.
							switch (config.defaultTimeUnit) {
							case DAYS: seconds += nf.parse(item).doubleValue()*secondsPerDay; break;
							case HOURS: seconds += nf.parse(item).doubleValue()*secondsPerHour; break;
							case MINUTES: seconds += nf.parse(item).doubleValue()*secondsPerMinute; break;
							case SECONDS: seconds += nf.parse(item).doubleValue(); break;
							}
						}
    				}
				}
    		}
    	}
    	catch (ParseException e) {
    		// ignore
    	}
		// The cast drops any fraction of a second.
		return (int)seconds;
	}

	/**
	 * Works on a clone, so timeTrackingBase is left unchanged. Every mode adds the parsed time
	 * spent. Automatic lowers the remaining estimate by that time spent, Keep leaves it, Set
	 * replaces it with the parsed remainingEstimate, and Reduce subtracts the parsed
	 * remainingEstimate. Example: remaining 4h, Automatic with "1h" leaves 3h remaining. Both
	 * strings are parsed even when the mode ignores one, so neither may be null.
	 */
	public static TimeTracking computeTimeTracking(TimeTracking timeTrackingBase, Config config, String timeSpent, RemainingEstimateMode mode, String remainingEstimate) {
		TimeTracking timeTracking = (TimeTracking)timeTrackingBase.clone();
		int timeSpentSeconds = parseInputTimeValue(config, timeSpent);
		int remainingEstimateSeconds = parseInputTimeValue(config, remainingEstimate);
		switch (mode) {
		case Automatic:
			timeTracking.setTimeSpentSeconds(timeTrackingBase.getTimeSpentSeconds() + timeSpentSeconds);
			timeTracking.setRemainingEstimateSeconds(timeTrackingBase.getRemainingEstimateSeconds() - timeSpentSeconds);
			break;
		case Keep:
			timeTracking.setTimeSpentSeconds(timeTrackingBase.getTimeSpentSeconds() + timeSpentSeconds);
			break;
		case Set:
			timeTracking.setTimeSpentSeconds(timeTrackingBase.getTimeSpentSeconds() + timeSpentSeconds);
			timeTracking.setRemainingEstimateSeconds(remainingEstimateSeconds);
			break;
		case Reduce:
			timeTracking.setTimeSpentSeconds(timeTrackingBase.getTimeSpentSeconds() + timeSpentSeconds);
			timeTracking.setRemainingEstimateSeconds(timeTrackingBase.getRemainingEstimateSeconds() - remainingEstimateSeconds);
			break;
		}
		// The remaining estimate is clamped at zero, so logging more than is left yields 0, not a
		// negative value.
		if (timeTracking.getRemainingEstimateSeconds() < 0) {
			timeTracking.setRemainingEstimateSeconds(0);
		}
		timeTracking.updateStringValues(config);
		return timeTracking;
	}


	/**
	 * Overwrites all three strings from the second counts and returns this so calls can be
	 * chained.
	 */
	public TimeTracking updateStringValues(Config config) {
		setOriginalEstimate(format(config, getOriginalEstimateSeconds()));
		setTimeSpent(format(config, getTimeSpentSeconds()));
		setRemainingEstimate(format(config, getRemainingEstimateSeconds()));
		return this;
	}
	
	/**
	 * Starts with no time spent; the strings are regenerated from the parsed seconds rather than
	 * copied from the input.
	 */
	public static TimeTracking create(Config config, String originalEstimate, String remainingEstimate) {
		TimeTracking timeTracking = new TimeTracking();
		int originalEstimateSeconds = parseInputTimeValue(config, originalEstimate);
		int remainingEstimateSeconds = parseInputTimeValue(config, remainingEstimate);
		timeTracking.setOriginalEstimateSeconds(originalEstimateSeconds);
		timeTracking.setRemainingEstimateSeconds(remainingEstimateSeconds);
		timeTracking.setTimeSpentSeconds(0);
		return timeTracking.updateStringValues(config);
	}
	
}
