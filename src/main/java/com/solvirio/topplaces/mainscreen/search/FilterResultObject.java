package com.solvirio.topplaces.mainscreen.search;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One autocomplete prediction of the search screen, or the typed search term itself.
 */
public class FilterResultObject implements Serializable {
    private String description;
    private String searchTerm;
    private String id;
    private String placeId;
    private List<String> types = new ArrayList<>();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setTypes(List<String> types) {
        this.types = new ArrayList<>(types);
    }

    /** The types joined with commas, e.g. "establishment,food". */
    public String getTypesStr() {
        return TextUtils.join(",", types);
    }

    /** The description as HTML, with the first match of the search term in bold. */
    public String getDescriptionBolded() {
        String text = description == null ? "" : description;
        int start = TextUtils.isEmpty(searchTerm) ? -1
                : text.toLowerCase(Locale.ROOT).indexOf(searchTerm.trim().toLowerCase(Locale.ROOT));
        if (start < 0) {
            return TextUtils.htmlEncode(text);
        }
        int end = start + searchTerm.trim().length();
        return TextUtils.htmlEncode(text.substring(0, start)) + "<b>" + TextUtils.htmlEncode(text.substring(start, end))
                + "</b>" + TextUtils.htmlEncode(text.substring(end));
    }

    @Override
    public String toString() {
        return description != null ? description : searchTerm;
    }
}
