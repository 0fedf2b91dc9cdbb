package com.solvirio.topplaces.objects;

import com.solvirio.topplaces.Util.DistanceCalc;

import net.selrora.datamanagementefficient.annotations.Id;

/**
 * A place found through the Places API or stored in the local database; its subclasses name the
 * list it is stored in. JSON parts of the details (reviews, photos, opening hours, address
 * components) are kept as their JSON text.
 */
public class Place {

    /** The database key. */
    @Id
    private int ident;

    /** Not stored; set for a sponsored search result. */
    public transient boolean isSponsored;
    private String id;
    private String name;
    private String address;
    private String icon;
    private String type;
    private String reference;
    private String phoneNumber;
    private String webSite;
    private double rating;
    private int totalVotes;
    private int priceLevel = 999;
    private double lat;
    private double lon;
    private int prominence;
    private boolean openNow;
    private boolean unknownOpeningTime;
    private boolean permanentlyClosed;
    private String reviews;
    private String photos;
    private String openingHours;
    private String attributions;
    private String addressComponent;
    private String featurePhoto64;
    private boolean defaultFeaturePhoto;

    public int getIdent() {
        return ident;
    }

    /** Distance in miles from the given point. */
    public double getDistance(double fromLat, double fromLon) {
        return DistanceCalc.distFrom(fromLat, fromLon, lat, lon);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getTotalVotes() {
        return totalVotes;
    }

    public void setTotalVotes(int totalVotes) {
        this.totalVotes = totalVotes;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public void setPriceLevel(int priceLevel) {
        this.priceLevel = priceLevel;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getProminence() {
        return prominence;
    }

    public void setProminence(int prominence) {
        this.prominence = prominence;
    }

    public boolean isOpenNow() {
        return openNow;
    }

    public void setOpenNow(boolean openNow) {
        this.openNow = openNow;
    }

    public boolean isUnknownOpeningTime() {
        return unknownOpeningTime;
    }

    public void setUnknownOpeningTime(boolean unknownOpeningTime) {
        this.unknownOpeningTime = unknownOpeningTime;
    }

    public boolean isPermanentlyClosed() {
        return permanentlyClosed;
    }

    public void setPermanentlyClosed(boolean permanentlyClosed) {
        this.permanentlyClosed = permanentlyClosed;
    }

    public String getReviews() {
        return reviews;
    }

    public void setReviews(String reviews) {
        this.reviews = reviews;
    }

    public String getPhotos() {
        return photos;
    }

    public void setPhotos(String photos) {
        this.photos = photos;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours;
    }

    public String getAttributions() {
        return attributions;
    }

    public void setAttributions(String attributions) {
        this.attributions = attributions;
    }

    public String getAddressComponent() {
        return addressComponent;
    }

    public void setAddressComponent(String addressComponent) {
        this.addressComponent = addressComponent;
    }

    public String getFeaturePhoto64() {
        return featurePhoto64;
    }

    public void setFeaturePhoto64(String featurePhoto64) {
        this.featurePhoto64 = featurePhoto64;
    }

    public boolean isDefaultFeaturePhoto() {
        return defaultFeaturePhoto;
    }

    public void setDefaultFeaturePhoto(boolean defaultFeaturePhoto) {
        this.defaultFeaturePhoto = defaultFeaturePhoto;
    }
}
