package mp.lib.model;

import billing.lib.Loggers;

public final class SimInfo{
	private String major = "0";
	private String minor = "0";
	
	public SimInfo(String majStr, String minStr){
		try{ 
			major = String.valueOf(Integer.parseInt(majStr, 10)); 
			minor = String.valueOf(Integer.parseInt(minStr, 10));
		}
		catch(NumberFormatException e){
			Loggers.logger.debug("Failed to parse sim version");
		}
	}
	
	public final String getMajor(){
		return major;
	}
	
	public final int getMajorValue(){
		return Integer.parseInt(major);
	}
	
	public final String getMinor(){
		return minor;
	}
	
	public final int getMinorValue(){
		return Integer.parseInt(minor);
	}
	
}
