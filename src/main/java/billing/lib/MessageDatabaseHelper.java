/*
 * Creates a local SQLite database with one messages table. Its columns hold service, app and user
 * ids, shortcode and keyword, billing and opt-in status, prices, credit details, text patterns,
 * sku, request id and timestamps. Any schema version change that reaches onUpgrade rebuilds the
 * table from scratch.
 */
package billing.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper class for setting up local message database
 */
public final class MessageDatabaseHelper extends SQLiteOpenHelper {
    protected MessageDatabaseHelper(Context context) {
        // Schema version 6: when an existing file has a lower version, SQLiteOpenHelper calls
        // onUpgrade the first time the database is opened.
        super(context, "fortumo.db", null, 6);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // id is an autoincrement key. Columns with a DEFAULT, such as product_type 0 or sku NULL,
        // take that value when an insert leaves them out, while NOT NULL columns without a default
        // must always be supplied.
        db.execSQL("CREATE TABLE messages (" +
            "id INTEGER NOT NULL PRIMARY KEY ASC AUTOINCREMENT," +
            "service_id VARCHAR(32) NOT NULL," +
            "app_id VARCHAR(32) NOT NULL," +
            "user_id VARCHAR(256) NOT NULL," +
            "shortcode VARCHAR(64) NOT NULL," +
            "keyword VARCHAR(64) NOT NULL," +
            "pricecode VARCHAR(64)," +
            "product VARCHAR(64)," +
            "service_name VARCHAR(64)," +
            "billing_status INTEGER NOT NULL," +
            "optin_status INTEGER NOT NULL," +
            "optin_keyword VARCHAR(256)," +
            "optin_shortcode VARCHAR(64)," +
            "created_at INTEGER NOT NULL," +
            "updated_at INTEGER NOT NULL," +
            "product_type INTEGER NOT NULL DEFAULT 0," +
            "credit_name VARCHAR(256)," +
            "credit_amount VARCHAR(256)," +
            "price_currency VARCHAR(256)," +
            "price_amount VARCHAR(256)," +
            "optin_mtpattern VARCHAR(256) DEFAULT NULL," +
            "optin_mopattern VARCHAR(256) DEFAULT NULL," +
            "confirm_pattern VARCHAR(256) DEFAULT NULL," +
            "failed_pattern VARCHAR(256) DEFAULT NULL," +
            "sku VARCHAR(256) DEFAULT NULL," +
            "request_id VARCHAR(128) DEFAULT NULL" +
            ");");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before recreating means every stored row is lost on upgrade; onCreate would
        // fail if the old table were still present.
        db.execSQL("DROP TABLE IF EXISTS messages");
        onCreate(db);
    }
}
