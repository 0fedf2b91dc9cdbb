/*
 * Computes the great-circle distance between two latitude/longitude points in degrees, using the
 * haversine formula on a sphere of radius 3958.75 miles. The other methods turn that mile result
 * into kilometres or meters, or turn meters back into miles.
 */
package com.solvirio.topplaces.Util;

/**
 * Calculate distance between 2 sets of coordinates
 */
public final class DistanceCalc {

	/**
	 * Calculate distance in miles 
	 */
	public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
	    // Radius of the earth in miles
	    double earthRadius_Mobile = 3958.75;
	    // The trigonometry below needs radians, so the degree inputs are converted first, and the
	    // differences are taken on the converted values.
	    lat1 = Math.toRadians(lat1);
	    lng1 = Math.toRadians(lng1);
	    lat2 = Math.toRadians(lat2);
	    double dLng = Math.toRadians(lng2) - lng1;
	    double dLat = lat2 - lat1;

	    double a = Math.pow(Math.sin((dLat)/2.), 2.) + 
	               Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((dLng)/2.), 2.); 
	    double c = 2. * Math.atan2(Math.sqrt(a), Math.sqrt(1. - a)); 
	    double dist = earthRadius_Mobile * c;

	    return dist;
	}
	
	/**
	 * Calculate distance in meters 
	 */
	public static double distInMetersFrom(double lat1, double lng1, double lat2, double lng2) {
	    // Miles go to kilometres, then to meters. For example, 1 mile gives 1.609344 km, which is
	    // 1609.344 m.
	    return DistanceCalc.milesToKm(DistanceCalc.distFrom(lat1, lng1, lat2, lng2)) * 1000;
	}

	public static double milesToKm(double miles) {
		return miles * 1.609344; 
	}
	
	public static double metersToMiles(int m) {
	    return (m * 0.00062137);
	}
	
}
