package com.solvirio.topplaces.Util;

import android.os.Environment;
import android.text.TextUtils;

import com.solvirio.topplaces.Application;

import java.io.File;

public final class DatabaseUtils {

	public static File getCurrentDBFile() {
        String appPackage = "com.solvirio.topplaces";
        // The package name is a non-empty literal, so this branch never runs and the path always
        // uses that literal.
        if(TextUtils.isEmpty(appPackage)) {
            Application app = Application.getInstance();
            if (app != null) {
                appPackage = app.getPackageName();
                if (TextUtils.isEmpty(appPackage)) {
                    appPackage = "com.solvirio.topplaces";
                }
            }
        }
        String dbPathPostfix = "/data/" + appPackage + "/databases/Database";
        // The app's own database file, as Android places it: on a device the same file as below,
        // and also where the data directory is elsewhere, as under a test host.
        Application app = Application.getInstance();
        if (app != null) {
            return app.getDatabasePath("Database");
        }
        // Resolves to the data directory plus "/data/<package>/databases/Database", the file named
        // "Database" in the app's databases folder.
        return new File(Environment.getDataDirectory(), dbPathPostfix);
	}
}
