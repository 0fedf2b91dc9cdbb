/*
 * Keeps a fixed, ordered table of name and two-letter abbreviation pairs for the US states, the
 * District of Columbia and several other jurisdictions, filled once when the class is initialized.
 * Both constructors are private, so the static block is the only place instances are created, and
 * getStates is the only way to reach them. Each entry is read through public final fields, and the
 * whole table is one shared array.
 */
package billing.lib;

public final class CreditCardState {
    /**
     * Length 59 is exactly the number of entries the static block stores, so after initialization
     * every slot is non-null. Adding an entry without raising this length makes the block throw
     * ArrayIndexOutOfBoundsException, and the class then fails to initialize.
     */
    private static final CreditCardState[] states = new CreditCardState[59];

    static {
        // i is the next free slot: each statement stores at i and then advances it, so array order
        // is statement order, with ALABAMA at index 0 and WYOMING at index 58.
        int i = 0;
        states[i++] = new CreditCardState("ALABAMA"   , "AL", new String[]{"Birmingham", "Huntsville", "Mobile", "Montgomery", "Tuscaloosa"});
        states[i++] = new CreditCardState("ALASKA"    , "AK", new String[]{"Anchorage", "Fairbanks"});
        // Entries given without a city array use the two-argument constructor; there are seven of
        // them: AS, FM, GU, MH, MP, PW and VI.
        states[i++] = new CreditCardState("AMERICAN SAMOA", "AS");
        states[i++] = new CreditCardState("ARIZONA"   , "AZ", new String[]{"Chandler", "Glendale", "Mesa", "Phoenix", "Tucson"});
        states[i++] = new CreditCardState("ARKANSAS"  , "AR", new String[]{"Fayetteville", "Fort Smith", "Little Rock"});
        states[i++] = new CreditCardState("CALIFORNIA", "CA", new String[]{"Anaheim", "Bakersfield", "Chula Vista", "Fontana", "Fremont", "Fresno", "Irvine", "Long Beach", "Los Angeles", "Modesto", "Oakland", "Oxnard", "Riverside", "Sacramento", "San Bernardino", "San Diego", "San Francisco", "San Jose", "Santa Ana", "Stockton"});
        states[i++] = new CreditCardState("COLORADO"  , "CO", new String[]{"Aurora", "Colorado Springs", "Denver"});
        states[i++] = new CreditCardState("CONNECTICUT",   "CT", new String[]{"Bridgeport", "Hartford", "New Haven"});
        states[i++] = new CreditCardState("DELAWARE" ,     "DE", new String[]{"Wilmington"});
        states[i++] = new CreditCardState("DISTRICT OF COLUMBIA", "DC", new String[]{"Washington"});
        states[i++] = new CreditCardState("FEDERATED STATES OF MICRONESIA",   "FM");
        states[i++] = new CreditCardState("FLORIDA"   , "FL", new String[]{"Hialeah", "Jacksonville", "Miami", "Orlando", "St. Petersburg", "Tallahassee", "Tampa"});
        states[i++] = new CreditCardState("GEORGIA"   , "GA", new String[]{"Atlanta", "Augusta", "Columbus", "Savannah"});
        states[i++] = new CreditCardState("GUAM GU"   , "GU");
        states[i++] = new CreditCardState("HAWAII"    , "HI", new String[]{"Honolulu"});
        states[i++] = new CreditCardState("IDAHO"     , "ID", new String[]{"Boise"});
        states[i++] = new CreditCardState("ILLINOIS"  , "IL", new String[]{"Aurora", "Chicago", "Rockford"});
        states[i++] = new CreditCardState("INDIANA"   , "IN", new String[]{"Evansville", "Fort Wayne", "Indianapolis"});
        states[i++] = new CreditCardState("IOWA"      , "IA", new String[]{"Des Moines"});
        states[i++] = new CreditCardState("KANSAS"    , "KS", new String[]{"Kansas City", "Overland Park", "Wichita"});
        states[i++] = new CreditCardState("KENTUCKY"  , "KY", new String[]{"Lexington", "Louisville"});
        states[i++] = new CreditCardState("LOUISIANA" , "LA", new String[]{"Baton Rouge", "New Orleans", "Shreveport"});
        states[i++] = new CreditCardState("MAINE"     , "ME", new String[]{"Portland"});
        states[i++] = new CreditCardState("MARSHALL ISLANDS", "MH");
        states[i++] = new CreditCardState("MARYLAND"  , "MD", new String[]{"Baltimore"});
        states[i++] = new CreditCardState("MASSACHUSETTS","MA", new String[]{"Boston", "Cambridge", "Lowell", "Springfield", "Worcester"});
        states[i++] = new CreditCardState("MICHIGAN"  , "MI", new String[]{"Detroit", "Grand Rapids"});
        states[i++] = new CreditCardState("MINNESOTA" , "MN", new String[]{"Minneapolis", "Saint Paul"});
        states[i++] = new CreditCardState("MISSISSIPPI", "MS",new String[]{"Jackson"});
        states[i++] = new CreditCardState("MISSOURI"  , "MO", new String[]{"Kansas City", "Springfield", "St. Louis"});
        states[i++] = new CreditCardState("MONTANA"   , "MT", new String[]{"Billings"});
        states[i++] = new CreditCardState("NEBRASKA"  , "NE", new String[]{"Lincoln", "Omaha"});
        states[i++] = new CreditCardState("NEVADA"    , "NV", new String[]{"Henderson", "Las Vegas", "Reno"});
        states[i++] = new CreditCardState("NEW HAMPSHIRE","NH",new String[]{"Manchester"});
        states[i++] = new CreditCardState("NEW JERSEY", "NJ", new String[]{"Jersey City", "Newark"});
        states[i++] = new CreditCardState("NEW MEXICO", "NM", new String[]{"Albuquerque"});
        states[i++] = new CreditCardState("NEW YORK"  , "NY", new String[]{"New York"});
        states[i++] = new CreditCardState("NORTH CAROLINA", "NC",new String[]{"Charlotte", "Durham", "Fayetteville", "Greensboro", "Raleigh", "Winston-Salem"});
        states[i++] = new CreditCardState("NORTH DAKOTA",   "ND",new String[]{"Fargo"});
        states[i++] = new CreditCardState("NORTHERN MARIANA ISLANDS",   "MP");
        states[i++] = new CreditCardState("OHIO"      , "OH", new String[]{"Akron", "Cincinnati", "Cleveland", "Columbus", "Dayton", "Toledo"});
        states[i++] = new CreditCardState("OKLAHOMA"  , "OK", new String[]{"Oklahoma City", "Tulsa"});
        states[i++] = new CreditCardState("OREGON"    , "OR", new String[]{"Eugene", "Portland", "Salem"});
        states[i++] = new CreditCardState("PALAU"     , "PW");
        states[i++] = new CreditCardState("PENNSYLVANIA","PA",new String[]{"Allentown", "Philadelphia", "Pittsburgh"});
        states[i++] = new CreditCardState("PUERTO RICO","PR", new String[]{"San Juan"});
        states[i++] = new CreditCardState("RHODE ISLAND","RI",new String[]{"Providence", "Warwick"});
        states[i++] = new CreditCardState("SOUTH CAROLINA", "SC",new String[]{"Charleston", "Columbia", "North Charleston"});
        states[i++] = new CreditCardState("SOUTH DAKOTA",   "SD",new String[]{"Sioux Falls"});
        states[i++] = new CreditCardState("TENNESSEE","TN",new String[]{"Chattanooga", "Clarksville", "Knoxville", "Memphis", "Nashville"});
        states[i++] = new CreditCardState("TEXAS"     , "TX", new String[]{"Arlington", "Austin", "Corpus Christi", "Dallas", "El Paso", "Fort Worth", "Houston", "Laredo", "Plano", "San Antonio"});
        states[i++] = new CreditCardState("UTAH"      , "UT", new String[]{"Provo", "Salt Lake City", "West Valley City"});
        states[i++] = new CreditCardState("VERMONT"   , "VT", new String[]{"Burlington"});
        states[i++] = new CreditCardState("VIRGIN ISLANDS","VI");
        states[i++] = new CreditCardState("VIRGINIA"  , "VA", new String[]{"Alexandria", "Chesapeake", "Hampton", "Newport News", "Norfolk", "Richmond", "Virginia Beach"});
        states[i++] = new CreditCardState("WASHINGTON", "WA", new String[]{"Bellevue", "Everett", "Kent", "Redmond", "Seattle", "Spokane", "Tacoma", "Vancouver"});
        states[i++] = new CreditCardState("WEST VIRGINIA", "WV",new String[]{"Charleston", "Huntington"});
        states[i++] = new CreditCardState("WISCONSIN" , "WI", new String[]{"Green Bay", "Madison", "Milwaukee"});
        states[i++] = new CreditCardState("WYOMING"   , "WY", new String[]{"Casper", "Cheyenne"});
    }

    /**
     * Full upper-case name exactly as written in the static block; it is not trimmed or
     * normalized.
     */
    public final String   name;
    /**
     * Two-letter code such as NC; each of the 59 entries has a different one.
     */
    public final String   abbreviation;

    /**
     * Returns the class's own array rather than a copy, so a caller that writes into it changes
     * what every later caller receives.
     */
    public static CreditCardState[] getStates()
    {
        // country is always the literal US, so the equalsIgnoreCase test below always passes and
        // callers get the full 59-entry array.
        String country = "US";
        if ("US".equalsIgnoreCase(country))
        {
            return states;
        }
        else return null;
    }

    /**
     * Delegates to the three-argument constructor with a null city array, so both paths set the
     * fields in one place.
     */
    private CreditCardState(String name, String abbreviation) {
        this(name, abbreviation, null);
    }

    /**
     * Only name and abbreviation are assigned. Because the class does not override equals, two
     * entries compare equal only when they are the same instance from the array.
     */
    private CreditCardState(String name, String abbreviation, String[] primaryCities) {
        this.name         = name;
        this.abbreviation = abbreviation;
    }
}
