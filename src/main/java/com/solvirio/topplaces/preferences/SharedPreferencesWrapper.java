/*
 * Wraps one SharedPreferences store with typed getters and setters and a stored schema version.
 * The constructor compares the stored version with the one passed in, records the new one, and
 * calls performMigrations when they differ. Every setter goes through one cached Editor and
 * applies at once. Each typed getter hands read failures to SmartLog.errorOrThrow and falls back
 * to the caller's default.
 */
package com.solvirio.topplaces.preferences;

import android.content.SharedPreferences;

import com.solvirio.topplaces.Util.ATextUtils;
import com.solvirio.topplaces.Util.Validate;
import com.solvirio.topplaces.log.SmartLog;

import java.util.HashSet;
import java.util.Set;

public abstract class SharedPreferencesWrapper {
    protected final SharedPreferences prefs;
    protected final int currentVersion;
    private SharedPreferences.Editor _editor = null;

    protected SharedPreferencesWrapper(SharedPreferences prefs, int currentVersion) {
        this.prefs = prefs;
        this.currentVersion = currentVersion;
        // This is read before setVersion overwrites it. Because getVersion defaults to
        // currentVersion, a store with no version key reports the current one and no migration
        // runs.
        int oldVersion = getVersion();
        // The new version is written before migrating, so the next construction sees
        // currentVersion and does not migrate again.
        setVersion(currentVersion);
        // A stored version of 0 or below skips migration: stored 1 with current 2 migrates, while
        // stored 0 with current 2 only records 2.
        if (oldVersion > 0 && oldVersion != currentVersion) {
            SmartLog.i(this, "Performing migrations: " + currentVersion + " <- " + oldVersion);
            // This runs from the base constructor, so an override runs before the subclass's own
            // field initializers and constructor body.
            performMigrations(currentVersion, oldVersion);
        }
    }

    public final int getVersion() {
        return getInt("version", currentVersion);
    }

    private void setVersion(int version) {
        setInt("version", version);
    }

    /**
     * Perform migrations when data upgrade is performed
     */
    protected void performMigrations(int toVersion, int fromVersion) {
        return;
    }

    /**
     * The Editor is created on first use and reused for the wrapper's lifetime, so pending puts
     * from any caller are committed together by the next apply.
     */
    public final SharedPreferences.Editor edit() {
        if (_editor != null) {
            return _editor;
        }
        _editor = prefs.edit();
        Validate.notNull(_editor);
        return _editor;
    }

    public final void remove(String... keys) {
        // The local named prefs is the Editor and shadows the field; all removals land in one
        // apply.
        SharedPreferences.Editor prefs = edit();
        for (String key : keys) {
            prefs.remove(key);
        }
        prefs.apply();
    }

    public final boolean contains(String key) {
        return prefs.contains(key);
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        // SharedPreferences getters throw ClassCastException when the key holds another type, and
        // the default is returned only if errorOrThrow does not rethrow.
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (Throwable e) {
            SmartLog.errorOrThrow(this, e);
            return defaultValue;
        }
    }

    public final void setBoolean(String key, boolean value) {
        edit().putBoolean(key, value).apply();
    }

    public final int getInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (Throwable e) {
            SmartLog.errorOrThrow(this, e);
            return defaultValue;
        }
    }

    public final void setInt(String key, int value) {
        edit().putInt(key, value).apply();
    }

    public final long getLong(String key) {
        return getLong(key, 0);
    }

    public final long getLong(String key, long defaultValue) {
        try {
            return prefs.getLong(key, defaultValue);
        } catch (Throwable e) {
            SmartLog.errorOrThrow(this, e);
            return defaultValue;
        }
    }

    public final void setLong(String key, long value) {
        edit().putLong(key, value).apply();
    }

    public final float getFloat(String key) {
        return getFloat(key, 0);
    }

    public final float getFloat(String key, float defaultValue) {
        try {
            return prefs.getFloat(key, defaultValue);
        } catch (Throwable e) {
            SmartLog.errorOrThrow(this, e);
            return defaultValue;
        }
    }

    public final void setFloat(String key, float value) {
        edit().putFloat(key, value).apply();
    }

    public final String getString(String key) {
        return getString(key, "");
    }

    public final String getString(String key, String defaultValue) {
        try {
            // The stored value goes through ATextUtils.getNotNull, while the catch path returns
            // defaultValue as given.
            return ATextUtils.getNotNull(prefs.getString(key, defaultValue));
        } catch (Throwable e) {
            SmartLog.errorOrThrow(this, e);
            return defaultValue;
        }
    }

    public final String getStringNullable(String key) {
        return getStringNullable(key, null);
    }

    public final String getStringNullable(String key, String defaultValue) {
        try {
            // Both the stored value and, on a failed read, the default pass through
            // ATextUtils.notEmptyOrNull, so the two paths are filtered alike.
            String prefsValue = prefs.getString(key, defaultValue);
            return ATextUtils.notEmptyOrNull(prefsValue);
        } catch (Throwable e) {
            SmartLog.errorOrThrow(this, e);
            return ATextUtils.notEmptyOrNull(defaultValue);
        }
    }

    public final void setString(String key, String value) {
        edit().putString(key, ATextUtils.getNotNull(value)).apply();
    }

    public final Set<String> getStringSet(String key) {
        // A new HashSet is made per call, so callers do not share one empty default.
        return getStringSet(key, new HashSet<String>());
    }

    public final Set<String> getStringSet(String key, Set<String> defaultValues) {
        // Unlike the other getters this read has no catch, so a type mismatch reaches the caller;
        // a null result falls back to defaultValues.
        Set<String> set = prefs.getStringSet(key, defaultValues);
        return set == null ? defaultValues : set;
    }

    public final void setStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).apply();
    }
}
