/*
 * Immutable value holding one placement's AdMob, MoPub and Facebook unit ids plus the AdMob
 * designed-for-families flag. Config.fromJson builds one for each enabled unit entry and hands it
 * to banner views and interstitial managers. Equality and hashing cover all four fields.
 */
package com.norbelor.lib;

public class PlacementConfig {
    private final String adMobPlacementId;
    private final boolean adMobDesignedForFamilies;
    private final String moPubPlacementId;
    private final String facebookPlacementId;

    /**
     * The strings must be non-null, since equals and hashCode call methods on them; fromJson
     * always supplies values and uses "-1" for absent ids.
     */
    PlacementConfig(
            String adMobPlacementId,
            boolean adMobDesignedForFamilies,
            String moPubPlacementId,
            String facebookPlacementId) {
        this.adMobPlacementId = adMobPlacementId;
        this.adMobDesignedForFamilies = adMobDesignedForFamilies;
        this.moPubPlacementId = moPubPlacementId;
        this.facebookPlacementId = facebookPlacementId;
    }

    public String getAdMobPlacementId() {
        return adMobPlacementId;
    }

    public boolean getAdMobDesignedForFamilies() {
        return adMobDesignedForFamilies;
    }

    public String getMoPubPlacementId() {
        return moPubPlacementId;
    }

    public String getFacebookPlacementId() {
        return facebookPlacementId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes, so an instance of a subclass never equals a PlacementConfig.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PlacementConfig that = (PlacementConfig) o;
        if (adMobDesignedForFamilies != that.adMobDesignedForFamilies) {
            return false;
        }
        if (!adMobPlacementId.equals(that.adMobPlacementId)) {
            return false;
        }
        if (!moPubPlacementId.equals(that.moPubPlacementId)) {
            return false;
        }
        return facebookPlacementId.equals(that.facebookPlacementId);
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31. The flag adds 1 or 0 before two more
        // multiplications, so two placements that differ only in the flag differ by 961 and always
        // hash differently.
        int result = adMobPlacementId.hashCode();
        result = 31 * result + (adMobDesignedForFamilies ? 1 : 0);
        result = 31 * result + moPubPlacementId.hashCode();
        result = 31 * result + facebookPlacementId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("PlacementConfig{");
        sb.append("adMobPlacementId='").append(adMobPlacementId).append('\'');
        sb.append(", adMobDesignedForFamilies=").append(adMobDesignedForFamilies);
        sb.append(", moPubPlacementId='").append(moPubPlacementId).append('\'');
        sb.append(", facebookPlacementId='").append(facebookPlacementId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
