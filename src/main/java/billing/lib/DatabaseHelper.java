package billing.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Database helper class for opening and closing connection to the database, and to keep track of active connections
 * in order to close the database only when no active connections are left.
 *
 */
public final class DatabaseHelper {

    private MessageDatabaseHelper dbHelper;

    /**
     * Count of openDatabase calls not yet matched by closeDatabase. It changes only while holding
     * lock.
     */
    private volatile int connections;

    private DatabaseHelper(Context context) {
        dbHelper = new MessageDatabaseHelper(context);
        connections = 0;
    }

    private static volatile DatabaseHelper instance;
    private static Object lock = new Object();

    /**
     * Initialize DB helper. Should be always called before opening database.
     *
     * @param applicationContext
     */
    public static DatabaseHelper getInstance(Context applicationContext) {
        // Double-checked locking. The volatile instance makes other threads see a fully built
        // helper. Only the first caller's context is used; later contexts are ignored.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new DatabaseHelper(applicationContext);
                }
            }
        }
        return instance;
    }

    /**
     * Open/create the database for reading and writing.
     */
    public final SQLiteDatabase openDatabase() {
        // The same lock as getInstance, so counting and closing never interleave.
        synchronized (lock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            connections += 1;
            return db;
        }
    }

    /**
     * Release one connection; the database is closed when no connections are left.
     */
    public final void closeDatabase() {

        if (dbHelper == null) {
            return;
        }
        synchronized (lock) {
            // Closes beyond the number of opens are ignored. The database is closed only when the
            // count drops back to zero.
            if (connections > 0) {
                connections -= 1;
                if (connections == 0) {
                    dbHelper.close();
                }
            }
        }
    }
}
