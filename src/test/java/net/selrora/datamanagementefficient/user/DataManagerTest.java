package net.selrora.datamanagementefficient.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.selrora.datamanagementefficient.annotations.Id;
import net.selrora.datamanagementefficient.exception.DatabaseNotOpenExpection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataManagerTest {

    public static class Stored {
        @Id
        int ident;
        String id;
        String name;
        double rating;
        boolean openNow;
        Integer priceLevel;
    }

    public static class Favourite extends Stored {
        long savedAt;
    }

    private DataManager dm;

    private static Stored stored(String id, String name) {
        Stored s = new Stored();
        s.id = id;
        s.name = name;
        s.rating = 4.5;
        s.openNow = true;
        return s;
    }

    @Before
    public void freshManager() throws Exception {
        // the singleton outlives a test's application; each test starts from its own
        for (Class<?> cls : new Class<?>[]{DataManager.class, AsyncDataManager.class}) {
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        dm = DataManager.getInstance(RuntimeEnvironment.getApplication());
        dm.open();
    }

    @Test
    public void addedObjectsGetIdsAndAreReadBackByGetAll() {
        int first = dm.add(stored("p1", "Cafe Uno"));
        int second = dm.add(stored("p2", "Bakery"));
        dm.close();

        DataManager reopened = DataManager.getInstance(RuntimeEnvironment.getApplication());
        reopened.open();
        ArrayList<Stored> all = reopened.getAll(Stored.class);
        assertTrue(first > 0);
        assertEquals(first + 1, second);
        assertEquals(2, all.size());
        Stored cafe = all.get(0).id.equals("p1") ? all.get(0) : all.get(1);
        assertEquals("Cafe Uno", cafe.name);
        assertEquals(4.5, cafe.rating, 0);
        assertTrue(cafe.openNow);
        assertEquals(null, cafe.priceLevel);
    }

    @Test
    public void findByAStringFieldReturnsTheMatchesOnly() {
        dm.add(stored("p1", "Cafe Uno"));
        dm.add(stored("p2", "Bakery"));
        dm.add(stored("p1", "Cafe Uno again"));

        ArrayList<Stored> found = dm.find(Stored.class, "id", "p1");
        ArrayList<Stored> none = dm.find(Stored.class, "id", "nowhere");

        assertEquals(2, found.size());
        assertEquals("p1", found.get(1).id);
        assertEquals(0, none.size());
    }

    @Test
    public void deleteByIdRemovesThatRecordOnCommit() {
        int keep = dm.add(stored("p1", "Keep"));
        int gone = dm.add(stored("p2", "Gone"));
        dm.commit();

        dm.delete(Stored.class, gone);
        dm.commit();

        ArrayList<Stored> all = dm.getAll(Stored.class);
        assertEquals(1, all.size());
        assertEquals(keep, all.get(0).ident);
        assertEquals(0, dm.find(Stored.class, "id", "p2").size());
    }

    @Test
    public void closeCommitsTheQueuedWritesAndAClosedManagerRefusesWork() {
        dm.add(stored("p1", "Queued"));
        dm.close();

        try {
            dm.getAll(Stored.class);
            fail("a closed manager answered");
        } catch (DatabaseNotOpenExpection expected) {
            // open() is needed first
        }
        try {
            dm.add(stored("p2", "Late"));
            fail("a closed manager queued a write");
        } catch (DatabaseNotOpenExpection expected) {
            // open() is needed first
        }

        dm.open();
        assertEquals("Queued", dm.<Stored>find(Stored.class, "id", "p1").get(0).name);
    }

    @Test
    public void aSubclassKeepsItsSuperclassFieldsInItsOwnTable() {
        Favourite favourite = new Favourite();
        favourite.id = "p9";
        favourite.name = "Take-away";
        favourite.savedAt = 1234L;
        dm.add(favourite);
        dm.add(stored("p1", "Plain"));
        dm.close();
        dm.open();

        ArrayList<Favourite> favourites = dm.getAll(Favourite.class);
        assertEquals(1, favourites.size());
        assertEquals("Take-away", favourites.get(0).name);
        assertEquals("p9", favourites.get(0).id);
        assertEquals(1234L, favourites.get(0).savedAt);
        assertEquals(1, dm.getAll(Stored.class).size());
    }

    @Test
    public void asyncManagerFindsByAStringFieldAndAnswersThroughItsCallback() {
        dm.add(stored("p1", "Cafe Uno"));
        dm.close();
        final ArrayList<ArrayList<Stored>> results = new ArrayList<>();
        AsyncDataManager async = AsyncDataManager.getInstance(RuntimeEnvironment.getApplication());

        // the tasks run on the test thread; their callbacks on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        async.open(null);
        async.find(Stored.class, "id", "p1", new DatabaseCallback<ArrayList<Stored>>() {
            @Override
            public void onComplete(ArrayList<Stored> result) {
                results.add(result);
            }
        });
        ShadowLooper.idleMainLooper();

        assertEquals(1, results.size());
        assertEquals("Cafe Uno", results.get(0).get(0).name);
    }
}
