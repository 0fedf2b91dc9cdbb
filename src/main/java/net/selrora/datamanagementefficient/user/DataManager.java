package net.selrora.datamanagementefficient.user;

import android.content.Context;
import android.database.Cursor;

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
import net.selrora.datamanagementefficient.library.PersistenceContext;
import net.selrora.datamanagementefficient.library.PersistenceManager;

/**
 * Process-wide singleton that runs each database operation on the calling thread; the synchronous
 * twin of AsyncDataManager. Writes are queued in the PersistenceContext and only reach the
 * PersistenceManager on commit; close, getAll and find commit first.
 */
public class DataManager {

	private static DataManager instance = null;

	private PersistenceContext pc = null;
	private PersistenceManager pm = null;

	/** Opens not yet closed: tasks on several threads share the instance, so the last close closes. */
	private int openCount = 0;

	private DataManager(Context context) {
		pm = new PersistenceManager(context.getApplicationContext());
		pc = new PersistenceContext(pm);
	}

	public static DataManager getInstance(Context context) {
		if (instance == null) {
			instance = new DataManager(context);
		}

		return instance;
	}

	public synchronized void open() {
		if (openCount++ == 0) {
			pm.open();
		}
	}

	public synchronized void close() {
		if (openCount == 0) {
			throw new DatabaseNotOpenExpection();
		}
		commit();
		if (--openCount == 0) {
			pm.close();
		}
	}

	public synchronized boolean isOpen() {
		return openCount > 0;
	}

	public synchronized void commit() {
		if (openCount == 0) {
			throw new DatabaseNotOpenExpection();
		}

		for (Directive dir: pc.getPendingDirectivesQueue()) {
			if (dir instanceof CreateReferenceDirective) {
				pm.createReference((CreateReferenceDirective) dir);
			}
			else if (dir instanceof CreateDirective) {
				pm.create((CreateDirective) dir);
			}
			else if (dir instanceof DeleteReferenceDirective) {
				pm.deleteReference((DeleteReferenceDirective) dir);
			}
			else if (dir instanceof DeleteDirective) {
				pm.delete((DeleteDirective) dir);
			}
			else if (dir instanceof UpdateDirective) {
				pm.update((UpdateDirective) dir);
			}
		}

		pc.clearPendingDirectivesQueue();
	}

	// (Create) Queues the object and returns the id it was given
	public synchronized int add(Object obj) {
		if (openCount == 0) {
			throw new DatabaseNotOpenExpection();
		}
		pc.create(obj);
		return DataUtil.getId(obj);
	}

	// (Delete) Queues the deletion of the record with this id
	public synchronized void delete(Class<?> cls, int id) {
		if (openCount == 0) {
			throw new DatabaseNotOpenExpection();
		}
		pc.delete(cls, id);
	}

	public synchronized <T> ArrayList<T> getAll(Class<?> cls) {
		if (openCount == 0) {
			throw new DatabaseNotOpenExpection();
		}
		commit();
		return read(cls, pm.getCursor(cls, null));
	}

	public synchronized <T> ArrayList<T> find(Class<?> cls, String fieldName, String value) {
		if (openCount == 0) {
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
		Cursor c = value != null ? pm.getCursor(cls, fieldName + " = ?", value)
				: pm.getCursor(cls, fieldName + " IS NULL");
		return read(cls, c);
	}

	// Cached copies take priority over the rows read, as in AsyncDataManager
	@SuppressWarnings("unchecked")
	private <T> ArrayList<T> read(Class<?> cls, Cursor c) {
		ArrayList<T> result = new ArrayList<T>();
		while (c.moveToNext()) {
			int id = c.getInt(c.getColumnIndex(DataUtil.getIdField(cls).getName()));
			Object cached = pc.getCopyFromCache(cls, id);
			result.add((T) (cached != null ? cached : pc.fetchToCache(cls, c)));
		}
		c.close();
		return result;
	}
}
