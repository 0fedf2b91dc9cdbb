/*
 * Wraps a PersistenceManager and a PersistenceContext behind one shared instance whose public
 * calls each run their work inside a DatabaseAsyncTask built with the caller's callback. The
 * methods that add, delete and update an object go through pc. The private commit replays pc's
 * pending directives onto pm and then empties the queue. Reads that query the database (getAll,
 * the find overloads and size) commit first, so the query sees those pending changes. Each row
 * read is served from pc's cache when a copy exists, and otherwise built by pc.fetchToCache. Every
 * task except open requires the isOpen flag, which is set only inside the open task.
 */
package net.selrora.datamanagementefficient.user;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import net.selrora.datamanagementefficient.directive.CreateDirective;
import net.selrora.datamanagementefficient.directive.CreateReferenceDirective;
import net.selrora.datamanagementefficient.directive.DeleteDirective;
import net.selrora.datamanagementefficient.directive.DeleteReferenceDirective;
import net.selrora.datamanagementefficient.directive.Directive;
import net.selrora.datamanagementefficient.directive.UpdateDirective;
import net.selrora.datamanagementefficient.exception.DatabaseNotOpenExpection;
import net.selrora.datamanagementefficient.exception.FieldDoesNotExistException;
import net.selrora.datamanagementefficient.exception.MisMatchedFieldValueTypeException;
import net.selrora.datamanagementefficient.library.DataUtil;
import net.selrora.datamanagementefficient.library.DatabaseAsyncTask;
import net.selrora.datamanagementefficient.library.PersistenceContext;
import net.selrora.datamanagementefficient.library.PersistenceManager;

public class AsyncDataManager {

	/**
	 * Created by the first getInstance call. Later calls return it unchanged and ignore the
	 * context they pass.
	 */
	private static AsyncDataManager instance = null;
	
	private PersistenceContext pc = null;
	private PersistenceManager pm = null;
	
	/**
	 * Set by the open task and cleared by the close task. Each other task checks it in its
	 * background work and throws DatabaseNotOpenExpection when it is false.
	 */
	private boolean isOpen = false;
	
	/**
	 * pm is built first because the PersistenceContext is constructed over it.
	 */
	private AsyncDataManager(Context context) {
		pm = new PersistenceManager(context);
		pc = new PersistenceContext(pm);
	}
	
	public static AsyncDataManager getInstance(Context context) {
		if (instance == null) {
			instance = new AsyncDataManager(context);
		}
		
		return instance;
	}
	
	/**
	 * isOpen turns true only after pm.open has returned inside the task. A task whose check runs
	 * before that point throws DatabaseNotOpenExpection.
	 */
	public void open(DatabaseCallback<Void> callback) {
		DatabaseAsyncTask<Void> task = new DatabaseAsyncTask<Void>(callback) {
			protected Void doInBackground(Void... voids) {
				pm.open();
				isOpen = true;
				return null;
			}
		};
		
		task.execute();
	}
	
	/**
	 * Pending directives are committed before pm.close, so queued changes reach the database
	 * before it is closed.
	 */
	public void close(DatabaseCallback<Void> callback) {
		DatabaseAsyncTask<Void> task = new DatabaseAsyncTask<Void>(callback) {
			protected Void doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				commit();
				pm.close();
				isOpen = false;
				return null;
			}
		};
		
		task.execute();
	}
	
	/**
	 * Runs the private commit inside a task, so the flush happens off the calling code's path and
	 * reports through the callback.
	 */
	public void commit(DatabaseCallback<Void> callback) {
		DatabaseAsyncTask<Void> task = new DatabaseAsyncTask<Void>(callback) {
			protected Void doInBackground(Void... voids) {
				commit();
				return null;
			}
		};
		
		task.execute();
	}
	
	/**
	 * Applies each queued directive to pm in queue order, dispatching on its concrete type. A
	 * directive of any other type is skipped.
	 */
	private void commit() {
		if (!isOpen) {
			throw new DatabaseNotOpenExpection();
		}
		
		// Order matters: for example, a create followed by a delete of the same object is replayed
		// as create and then delete.
		for (Directive dir: pc.getPendingDirectivesQueue()) {
			if (dir instanceof CreateDirective) {
				pm.create((CreateDirective) dir);
			}
			else if (dir instanceof DeleteDirective) {
				pm.delete((DeleteDirective) dir);
			}
			else if (dir instanceof UpdateDirective) {
				pm.update((UpdateDirective) dir);
			}
			else if (dir instanceof CreateReferenceDirective) {
				pm.createReference((CreateReferenceDirective) dir);
			}
			else if (dir instanceof DeleteReferenceDirective) {
				pm.deleteReference((DeleteReferenceDirective) dir);
			}
		}
		
		// The queue is cleared only after every directive has been applied. If one throws, the
		// whole queue, including the directives already applied, stays in pc.
		pc.clearPendingDirectivesQueue();
	}
	
	// (Create) Used to add records to the database
	public void add(final Object obj, DatabaseCallback<Integer> callback) {
		// After pc.create, the task's result is read back from obj through DataUtil.getId. It is
		// whatever id obj holds once create has run.
		DatabaseAsyncTask<Integer> task = new DatabaseAsyncTask<Integer>(callback) {
			protected Integer doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				pc.create(obj);
				return DataUtil.getId(obj);
			}
		};
		
		task.execute();
	}
	
	// (Delete) Used to delete objects from the database
	public void delete(final Class<?> cls, final int id, DatabaseCallback<Void> callback) {
		// No commit happens here, so the delete reaches the database at the next commit, close,
		// getAll, find or size.
		DatabaseAsyncTask<Void> task = new DatabaseAsyncTask<Void>(callback) {
			protected Void doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				pc.delete(cls, id);
				return null;
			}
		};
		
		task.execute();
	}
	
	// (Update) Used to update object data
	public <T> void update(final T obj, DatabaseCallback<Void> callback) {
		DatabaseAsyncTask<Void> task = new DatabaseAsyncTask<Void>(callback) {
			protected Void doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				// A null obj is rejected with NullPointerException before pc is touched. The open
				// check still comes first.
				if (obj == null) {
					throw new NullPointerException();
				}
				pc.update(obj);
				return null;
			}
		};
		
		task.execute();
	}
		
	// (Get) Used to retrieve data from the database
	public <T> void get(final Class<T> cls, final int id, DatabaseCallback<T> callback) {
		DatabaseAsyncTask<T> task = new DatabaseAsyncTask<T>(callback) {
			@SuppressWarnings("unchecked")
			protected T doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				// A cached copy is returned without querying the database, and no commit happens
				// first.
				T result = (T) pc.getCopyFromCache(cls, id);
				if (result != null) {
					return result;
				}
				// On a cache miss, pc loads the object and caches it. The result is whatever
				// fetchToCache returns for this id.
				result = pc.fetchToCache(cls, id);
				return result;
			}
		};
		
		task.execute();
	}
	
	@SuppressWarnings("unchecked")
	public <T> void getAll(final Class<T> cls, DatabaseCallback<ArrayList<T>> callback) {
		// Returns every row of cls's table as objects, preferring cached copies. An empty table
		// yields an empty list, not null.
		DatabaseAsyncTask<ArrayList<T>> task = new DatabaseAsyncTask<ArrayList<T>>(callback) {
			protected ArrayList<T> doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				// Committing first makes the query include creates and deletes still queued in pc.
				commit();
				ArrayList<T> result = new ArrayList<T>();
				Cursor c = pm.getCursor(cls, null);
				// moveToFirst is false for an empty cursor. The cursor is closed before returning
				// the empty list.
				if (!c.moveToFirst()) {
					c.close();
					return result;
				}
				while (!c.isAfterLast()) {
					// The id column is found by the name of cls's @Id field, for example id, and
					// that value is used to look up the cache.
					int id = c.getInt(c.getColumnIndex(DataUtil.getIdField(cls).getName()));
					T cached = (T) pc.getCopyFromCache(cls, id);
					if (cached != null) {
						result.add(cached);
					}
					else {
						// On a cache miss the object is built from the cursor's current row, which
						// is then advanced by moveToNext.
						result.add(pc.fetchToCache(cls, c));
					}
					c.moveToNext();
				}
				c.close();
				return result;
			}
		};
		
		task.execute();
	}
	
	@SuppressWarnings("unchecked")
	public <T> void find(final Class<T> cls, final String fieldName, final int value, DatabaseCallback<ArrayList<T>> callback) {
		// Returns the objects of cls whose column fieldName equals an int value, after checking
		// that fieldName names a TYPE_VALUE field of cls.
		DatabaseAsyncTask<ArrayList<T>> task = new DatabaseAsyncTask<ArrayList<T>>(callback) {
			protected ArrayList<T> doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				Field field = null;
				// The loop does not stop at a match, so if getFields yields two fields with the
				// same name, the last one is used.
				for (Field f: DataUtil.getFields(cls)) {
					if (f.getName().equals(fieldName)) {
						field = f;
					}
				}
				if (field == null) {
					throw new FieldDoesNotExistException();
				}
				// Every overload rejects any field whose type id is not TYPE_VALUE, whatever
				// the type of the value passed in.
				if (DataUtil.getFieldTypeId(field) != DataUtil.TYPE_VALUE) {
					throw new MisMatchedFieldValueTypeException();
				}
				// Validation runs before commit, so an unknown or mismatched field throws with the
				// pending queue left untouched.
				commit();
				ArrayList<T> result = new ArrayList<T>();
				// fieldName goes into the SQL unquoted, having already matched a field name of
				// cls. For example, age and 30 give "age = 30".
				String where = fieldName + " = " + String.valueOf(value);
				Cursor c = pm.getCursor(cls, where);
				if (!c.moveToFirst()) {
					c.close();
					return result;
				}
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndex(DataUtil.getIdField(cls).getName()));
					T cached = (T) pc.getCopyFromCache(cls, id);
					if (cached != null) {
						result.add(cached);
					}
					else {
						result.add(pc.fetchToCache(cls, c));
					}
					c.moveToNext();
				}
				c.close();
				return result;
			}
		};
		
		task.execute();
	}
	
	@SuppressWarnings("unchecked")
	public <T> void find(final Class<T> cls, final String fieldName, final float value, DatabaseCallback<ArrayList<T>> callback) {
		// Same flow as the int overload. The float is written with String.valueOf, so 2.5f gives
		// "price = 2.5".
		DatabaseAsyncTask<ArrayList<T>> task = new DatabaseAsyncTask<ArrayList<T>>(callback) {
			protected ArrayList<T> doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				Field field = null;
				for (Field f: DataUtil.getFields(cls)) {
					if (f.getName().equals(fieldName)) {
						field = f;
					}
				}
				if (field == null) {
					throw new FieldDoesNotExistException();
				}
				if (DataUtil.getFieldTypeId(field) != DataUtil.TYPE_VALUE) {
					throw new MisMatchedFieldValueTypeException();
				}
				commit();
				ArrayList<T> result = new ArrayList<T>();
				String where = fieldName + " = " + String.valueOf(value);
				Cursor c = pm.getCursor(cls, where);
				if (!c.moveToFirst()) {
					c.close();
					return result;
				}
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndex(DataUtil.getIdField(cls).getName()));
					T cached = (T) pc.getCopyFromCache(cls, id);
					if (cached != null) {
						result.add(cached);
					}
					else {
						result.add(pc.fetchToCache(cls, c));
					}
					c.moveToNext();
				}
				c.close();
				return result;
			}
		};
		
		task.execute();
	}
	
	@SuppressWarnings("unchecked")
	public <T> void find(final Class<T> cls, final String fieldName, final double value, DatabaseCallback<ArrayList<T>> callback) {
		// Same flow as the int overload, with the double written by String.valueOf. For example,
		// 0.25 gives "ratio = 0.25".
		DatabaseAsyncTask<ArrayList<T>> task = new DatabaseAsyncTask<ArrayList<T>>(callback) {
			protected ArrayList<T> doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				Field field = null;
				for (Field f: DataUtil.getFields(cls)) {
					if (f.getName().equals(fieldName)) {
						field = f;
					}
				}
				if (field == null) {
					throw new FieldDoesNotExistException();
				}
				if (DataUtil.getFieldTypeId(field) != DataUtil.TYPE_VALUE) {
					throw new MisMatchedFieldValueTypeException();
				}
				commit();
				ArrayList<T> result = new ArrayList<T>();
				String where = fieldName + " = " + String.valueOf(value);
				Cursor c = pm.getCursor(cls, where);
				if (!c.moveToFirst()) {
					c.close();
					return result;
				}
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndex(DataUtil.getIdField(cls).getName()));
					T cached = (T) pc.getCopyFromCache(cls, id);
					if (cached != null) {
						result.add(cached);
					}
					else {
						result.add(pc.fetchToCache(cls, c));
					}
					c.moveToNext();
				}
				c.close();
				return result;
			}
		};
		
		task.execute();
	}
	
	@SuppressWarnings("unchecked")
	public <T> void find(final Class<T> cls, final String fieldName, final long value, DatabaseCallback<ArrayList<T>> callback) {
		// Same flow as the int overload, with the long written as its decimal digits. For example,
		// 9000000000L gives "total = 9000000000".
		DatabaseAsyncTask<ArrayList<T>> task = new DatabaseAsyncTask<ArrayList<T>>(callback) {
			
			protected ArrayList<T> doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				Field field = null;
				for (Field f: DataUtil.getFields(cls)) {
					if (f.getName().equals(fieldName)) {
						field = f;
					}
				}
				if (field == null) {
					throw new FieldDoesNotExistException();
				}
				if (DataUtil.getFieldTypeId(field) != DataUtil.TYPE_VALUE) {
					throw new MisMatchedFieldValueTypeException();
				}
				commit();
				ArrayList<T> result = new ArrayList<T>();
				String where = fieldName + " = " + String.valueOf(value);
				Cursor c = pm.getCursor(cls, where);
				if (!c.moveToFirst()) {
					c.close();
					return result;
				}
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndex(DataUtil.getIdField(cls).getName()));
					T cached = (T) pc.getCopyFromCache(cls, id);
					if (cached != null) {
						result.add(cached);
					}
					else {
						result.add(pc.fetchToCache(cls, c));
					}
					c.moveToNext();
				}
				c.close();
				return result;
			}
		};
		
		task.execute();
	}
	
	@SuppressWarnings("unchecked")
	public <T> void find(final Class<T> cls, final String fieldName, final String value, DatabaseCallback<ArrayList<T>> callback) {
		// Same flow as the int overload, but the value becomes a quoted literal, and a null value
		// matches rows where the column is NULL.
		DatabaseAsyncTask<ArrayList<T>> task = new DatabaseAsyncTask<ArrayList<T>>(callback) {
			protected ArrayList<T> doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				Field field = null;
				for (Field f: DataUtil.getFields(cls)) {
					if (f.getName().equals(fieldName)) {
						field = f;
					}
				}
				if (field == null) {
					throw new FieldDoesNotExistException();
				}
				if (DataUtil.getFieldTypeId(field) != DataUtil.TYPE_VALUE) {
					throw new MisMatchedFieldValueTypeException();
				}
				commit();
				ArrayList<T> result = new ArrayList<T>();
				// the value is escaped as an SQL string literal
				String where = fieldName + (value != null ? " = " + DatabaseUtils.sqlEscapeString(value) : " IS NULL");
				// For example, title and it's give "title = 'it''s'", because sqlEscapeString
				// wraps the value in single quotes and doubles any inside it. A null value gives
				// "title IS NULL".
				Cursor c = pm.getCursor(cls, where);
				if (!c.moveToFirst()) {
					c.close();
					return result;
				}
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndex(DataUtil.getIdField(cls).getName()));
					T cached = (T) pc.getCopyFromCache(cls, id);
					if (cached != null) {
						result.add(cached);
					}
					else {
						result.add(pc.fetchToCache(cls, c));
					}
					c.moveToNext();
				}
				c.close();
				return result;
			}
		};
		
		task.execute();
	}
	
	@SuppressWarnings("unchecked")
	public <T> void find(final Class<T> cls, final String fieldName, final boolean value, DatabaseCallback<ArrayList<T>> callback) {
		// Same flow as the int overload, with the value mapped to a number before it enters the
		// where clause.
		DatabaseAsyncTask<ArrayList<T>> task = new DatabaseAsyncTask<ArrayList<T>>(callback) {
			protected ArrayList<T> doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				Field field = null;
				for (Field f: DataUtil.getFields(cls)) {
					if (f.getName().equals(fieldName)) {
						field = f;
					}
				}
				if (field == null) {
					throw new FieldDoesNotExistException();
				}
				if (DataUtil.getFieldTypeId(field) != DataUtil.TYPE_VALUE) {
					throw new MisMatchedFieldValueTypeException();
				}
				commit();
				ArrayList<T> result = new ArrayList<T>();
				// Booleans are stored as 1 or 0.
				String where = fieldName + " = " + (value ? 1 : 0);
				// For example, done and false give "done = 0".
				Cursor c = pm.getCursor(cls, where);
				if (!c.moveToFirst()) {
					c.close();
					return result;
				}
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndex(DataUtil.getIdField(cls).getName()));
					T cached = (T) pc.getCopyFromCache(cls, id);
					if (cached != null) {
						result.add(cached);
					}
					else {
						result.add(pc.fetchToCache(cls, c));
					}
					c.moveToNext();
				}
				c.close();
				return result;
			}
		};
		
		task.execute();
	}

	/**
	 * Counts cls's stored records through pm after a commit, so queued creates and deletes are
	 * included in the count.
	 */
	public <T> void size(final Class<T> cls, DatabaseCallback<Integer> callback) {
		DatabaseAsyncTask<Integer> task = new DatabaseAsyncTask<Integer>(callback) {
			protected Integer doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				commit();
				return pm.size(cls);
			}
		};
		
		task.execute();
	}
	
	/* Drops all records of the named table */
	public void dropRecords(final String recordName, DatabaseCallback<Void> callback) {
		// Unlike the queries, this does not commit, so directives pending in pc stay queued and
		// are applied at the next commit.
		DatabaseAsyncTask<Void> task = new DatabaseAsyncTask<Void>(callback) {
			protected Void doInBackground(Void... voids) {
				if (!isOpen) {
					throw new DatabaseNotOpenExpection();
				}
				pm.dropRecords(recordName);
				return null;
			}
		};
		
		task.execute();
	}
	
	/**
	 * Runs at once on the calling thread, not in a task, and throws if isOpen is not yet set by a
	 * finished open task.
	 */
	public void setDefaultUpgradeValue(int value) {
		if (!isOpen) {
			throw new DatabaseNotOpenExpection();
		}
		pm.setDefaultUpgradeValue(value);
	}
	
	/**
	 * Reflects the flag as last set by the open or close task. Until such a task has run, it
	 * returns false.
	 */
	public boolean isOpen() {
		return isOpen;
	}
}
