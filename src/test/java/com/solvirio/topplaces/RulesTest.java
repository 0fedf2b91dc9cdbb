package com.solvirio.topplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.solvirio.topplaces.Util.CacheHelper;
import com.solvirio.topplaces.Util.PlaceComparators;
import com.solvirio.topplaces.objects.Place;
import com.solvirio.topplaces.objects.Review;
import com.solvirio.topplaces.restaurant.QuickReturnListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the lists and the details: the sorts, the results cache and review ratings. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static Place priced(String name, int level) {
        Place place = new Place();
        place.setName(name);
        place.setPriceLevel(level);
        return place;
    }

    @Test
    public void sortingByPriceHighPutsUnknownPricesLast() {
        List<Place> places = new ArrayList<>();
        int[] levels = {999, 2, 4, 999, 1, 3, 999, 2};
        for (int i = 0; i < levels.length; i++) {
            places.add(priced("place " + i, levels[i]));
        }

        PlaceComparators.sortByPriceHigh(places);

        List<Integer> sorted = new ArrayList<>();
        for (Place place : places) {
            sorted.add(place.getPriceLevel());
        }
        assertEquals(List.of(4, 3, 2, 2, 1, 999, 999, 999), sorted);
    }

    @Test
    public void cachedResultsAreKeptApartByAccentsAndAnEmptyOneIsAMiss() {
        CacheHelper.CacheInstance cache = CacheHelper.createFileCache(RuntimeEnvironment.getApplication(), "rules");
        cache.initDiskCache();

        cache.set("Café Rouge", "first", 500);
        cache.set("Cafè Rouge", "second", 500);
        cache.set("nothing found", "", 500);

        assertEquals("first", cache.getFromDiskCache("Café Rouge").getResult());
        assertEquals("second", cache.getFromDiskCache("Cafè Rouge").getResult());
        assertNull(cache.getFromDiskCache("nothing found"));
    }

    @Test
    public void aReviewWithNoPartRatedIsRatedZero() {
        Review review = new Review();
        review.setDeviceId("device-1");
        review.setRatingFood(-1);
        review.setRatingDecore(-1);
        review.setRatingService(-1);

        assertEquals(0, review.getOverallRating(), 0);
    }

    @Test
    public void aQuickReturnListOfOneRowMeasuresIt() {
        Context context = RuntimeEnvironment.getApplication();
        QuickReturnListView list = new QuickReturnListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, List.of("only row")));

        list.computeScrollY();

        assertTrue(list.scrollYIsComputed());
        assertTrue(list.getListHeight() > 0);
    }
}
