package com.solvirio.topplaces.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Constants of the app.
 */
public final class C {

    /** The cuisines offered in the search, as their English keys. */
    public static final Collection<String> CUISINES_SET = Collections.unmodifiableList(Arrays.asList(
            "African", "Breakfast", "American", "BBQ", "Buffet", "Caribbean", "Chinese", "East European",
            "French", "Greek", "Halal", "Indian", "Italian", "Japanese", "Kosher", "Lebanese", "Mexican",
            "Moroccan", "Pizza", "SeaFood", "Spanish", "Steakhouse", "Sushi", "Thai", "Turkish", "Vegan",
            "Vegetarian", "Vietnamese"));

    /** Google place ids of places that have closed for good; they are left out of results. */
    public static final String[] PERM_CLOSED_PLACES_STRING = {};
}
