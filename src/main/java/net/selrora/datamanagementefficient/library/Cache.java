package net.selrora.datamanagementefficient.library;

import android.util.SparseArray;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class Cache {
    private Map<Class<?>, SparseArray<SoftReference<Object>>> cache = new HashMap<>();

    public <T> T get(Class<T> clazz, int id) {
        SparseArray<SoftReference<Object>> ids =  cache.get(clazz);
        if (ids == null) {
            return null;
        }
        if (ids.get(id) == null) {
            return null;
        }
        // Returns null once the collector has cleared the soft reference, same as a miss.
        return (T) ids.get(id).get();
    }

    /**
     * Objects are keyed by runtime class plus DataUtil.getId, so a subclass instance is stored
     * apart from its superclass, and a second put with the same id replaces the first.
     */
    public void put(Object obj) {
        Class<?> clazz = obj.getClass();
        int id = DataUtil.getId(obj);
        SparseArray<SoftReference<Object>> ids = cache.get(clazz);
        if (ids == null) {
            ids = new SparseArray<>();
        }
        ids.put(id, new SoftReference<>(obj));
        cache.put(clazz, ids);
    }

    public boolean remove(Class<?> clazz, int id) {
        SparseArray<SoftReference<Object>> ids = cache.get(clazz);
        if (ids == null) {
            return false;
        }
        if (ids.get(id) == null) {
            return false;
        }
        // A soft reference already cleared by the collector counts as absent: the entry is left in
        // place and false is returned, so callers see true only when a live object was evicted.
        if (ids.get(id).get() == null) {
            return false;
        }
        ids.remove(id);
        return true;
    }
}
