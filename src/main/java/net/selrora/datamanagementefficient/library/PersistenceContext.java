package net.selrora.datamanagementefficient.library;

import android.database.Cursor;

import net.selrora.datamanagementefficient.directive.CreateDirective;
import net.selrora.datamanagementefficient.directive.DeleteDirective;
import net.selrora.datamanagementefficient.directive.Directive;
import net.selrora.datamanagementefficient.directive.UpdateDirective;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queues writes until the next commit and keeps the objects it has handed out in the Cache. An
 * added object gets its id at once: one above the highest stored or already given for its class.
 */
public class PersistenceContext {
    private final PersistenceManager pm;
    private final Cache cache = new Cache();
    private final List<Directive> pending = new ArrayList<>();
    private final Map<Class<?>, Integer> lastIds = new HashMap<>();

    public PersistenceContext(PersistenceManager pm) {
        this.pm = pm;
    }

    public Iterable<Directive> getPendingDirectivesQueue() {
        return new ArrayList<>(pending);
    }

    public void clearPendingDirectivesQueue() {
        pending.clear();
    }

    public void create(Object obj) {
        Class<?> cls = obj.getClass();
        Integer last = lastIds.get(cls);
        int id = Math.max(pm.maxId(cls), last == null ? 0 : last) + 1;
        lastIds.put(cls, id);
        DataUtil.setId(obj, id);
        cache.put(obj);
        pending.add(new CreateDirective(obj));
    }

    public void delete(Class<?> cls, int id) {
        cache.remove(cls, id);
        pending.add(new DeleteDirective(cls, id));
    }

    public void update(Object obj) {
        cache.put(obj);
        pending.add(new UpdateDirective(obj));
    }

    public Object getCopyFromCache(Class<?> cls, int id) {
        return cache.get(cls, id);
    }

    /**
     * Reads the row with the given id, or null when there is none.
     */
    public <T> T fetchToCache(Class<T> cls, int id) {
        Cursor c = pm.getCursor(cls, DataUtil.getIdField(cls).getName() + " = ?",
                String.valueOf(id));
        try {
            return c.moveToFirst() ? fetchToCache(cls, c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Builds an object of the class from the cursor's current row and caches it.
     */
    public <T> T fetchToCache(Class<T> cls, Cursor c) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            T obj = constructor.newInstance();
            PersistenceManager.readRow(c, obj);
            cache.put(obj);
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
