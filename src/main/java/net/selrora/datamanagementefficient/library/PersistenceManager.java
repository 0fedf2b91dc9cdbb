package net.selrora.datamanagementefficient.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.selrora.datamanagementefficient.directive.CreateDirective;
import net.selrora.datamanagementefficient.directive.CreateReferenceDirective;
import net.selrora.datamanagementefficient.directive.DeleteDirective;
import net.selrora.datamanagementefficient.directive.DeleteReferenceDirective;
import net.selrora.datamanagementefficient.directive.UpdateDirective;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs directives on the SQLite file "Database": one table per class, named after it, created when
 * first needed, with a column per stored field and the @Id field as the integer key. A table made
 * by an older version of a class gets the missing columns, filled with the default upgrade value.
 */
public class PersistenceManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "Database";

    private SQLiteDatabase db;
    private final Set<Class<?>> checkedTables = new HashSet<>();
    private int defaultUpgradeValue = 0;

    public PersistenceManager(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tables are created when a class is first used
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // columns are added when a class is first used
    }

    public void open() {
        db = getWritableDatabase();
        checkedTables.clear();
    }

    @Override
    public synchronized void close() {
        super.close();
        db = null;
    }

    public void create(CreateDirective directive) {
        Object obj = directive.getObject();
        ensureTable(obj.getClass());
        db.insertOrThrow(tableName(obj.getClass()), null, toValues(obj));
    }

    public void update(UpdateDirective directive) {
        Object obj = directive.getObject();
        ensureTable(obj.getClass());
        db.update(tableName(obj.getClass()), toValues(obj),
                DataUtil.getIdField(obj.getClass()).getName() + " = ?",
                new String[]{String.valueOf(DataUtil.getId(obj))});
    }

    public void delete(DeleteDirective directive) {
        ensureTable(directive.getType());
        db.delete(tableName(directive.getType()),
                DataUtil.getIdField(directive.getType()).getName() + " = ?",
                new String[]{String.valueOf(directive.getId())});
    }

    public void createReference(CreateReferenceDirective directive) {
        create(directive);
    }

    public void deleteReference(DeleteReferenceDirective directive) {
        delete(directive);
    }

    /**
     * All rows of the class, or those matching the where clause and its arguments.
     */
    public Cursor getCursor(Class<?> cls, String where, String... args) {
        ensureTable(cls);
        return db.query(tableName(cls), null, where, args.length == 0 ? null : args,
                null, null, null);
    }

    public int size(Class<?> cls) {
        Cursor c = getCursor(cls, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    public void dropRecords(String recordName) {
        db.execSQL("DROP TABLE IF EXISTS \"" + recordName + "\"");
        checkedTables.clear();
    }

    public void setDefaultUpgradeValue(int value) {
        defaultUpgradeValue = value;
    }

    /**
     * The highest id stored for the class, 0 when there is none.
     */
    public int maxId(Class<?> cls) {
        ensureTable(cls);
        Cursor c = db.rawQuery("SELECT MAX(" + DataUtil.getIdField(cls).getName() + ") FROM "
                + tableName(cls), null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Sets the stored fields of obj from the cursor's current row.
     */
    public static void readRow(Cursor c, Object obj) {
        try {
            for (Field f : DataUtil.getFields(obj.getClass())) {
                int index = c.getColumnIndex(f.getName());
                if (DataUtil.getFieldTypeId(f) != DataUtil.TYPE_VALUE || index < 0) {
                    continue;
                }
                Class<?> t = f.getType();
                if (c.isNull(index)) {
                    if (!t.isPrimitive()) {
                        f.set(obj, null);
                    }
                } else if (t == String.class) {
                    f.set(obj, c.getString(index));
                } else if (t == int.class || t == Integer.class) {
                    f.set(obj, c.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    f.set(obj, c.getLong(index));
                } else if (t == short.class || t == Short.class) {
                    f.set(obj, c.getShort(index));
                } else if (t == byte.class || t == Byte.class) {
                    f.set(obj, (byte) c.getInt(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    f.set(obj, c.getInt(index) != 0);
                } else if (t == float.class || t == Float.class) {
                    f.set(obj, c.getFloat(index));
                } else if (t == double.class || t == Double.class) {
                    f.set(obj, c.getDouble(index));
                } else if (t == char.class || t == Character.class) {
                    f.set(obj, c.getString(index).charAt(0));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tableName(Class<?> cls) {
        return cls.getSimpleName();
    }

    private static ContentValues toValues(Object obj) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : DataUtil.getFields(obj.getClass())) {
                if (DataUtil.getFieldTypeId(f) != DataUtil.TYPE_VALUE) {
                    continue;
                }
                Object v = f.get(obj);
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Double || v instanceof Float) {
                    values.put(f.getName(), ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(f.getName(), ((Number) v).longValue());
                } else {
                    values.put(f.getName(), v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private void ensureTable(Class<?> cls) {
        if (db == null) {
            throw new IllegalStateException("database is not open");
        }
        if (checkedTables.contains(cls)) {
            return;
        }
        String table = tableName(cls);
        Field idField = DataUtil.getIdField(cls);
        Set<String> existing = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) {
            existing.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        StringBuilder create = new StringBuilder();
        for (Field f : DataUtil.getFields(cls)) {
            if (DataUtil.getFieldTypeId(f) != DataUtil.TYPE_VALUE) {
                continue;
            }
            String column = f.getName() + " " + (f == idField ? "INTEGER PRIMARY KEY" : sqlType(f));
            if (existing.isEmpty()) {
                create.append(create.length() == 0 ? "" : ", ").append(column);
            } else if (!existing.contains(f.getName())) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " DEFAULT "
                        + defaultUpgradeValue);
            }
        }
        if (existing.isEmpty()) {
            db.execSQL("CREATE TABLE " + table + " (" + create + ")");
        }
        checkedTables.add(cls);
    }

    private static String sqlType(Field f) {
        Class<?> t = f.getType();
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        return "INTEGER";
    }
}
