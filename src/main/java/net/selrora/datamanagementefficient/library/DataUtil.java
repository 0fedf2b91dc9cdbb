package net.selrora.datamanagementefficient.library;

import net.selrora.datamanagementefficient.annotations.Id;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers: the persisted fields of a class (its superclasses' included) and its id.
 */
public class DataUtil {
    /** A value kept in a column of its own: a primitive, its boxed type or a String. */
    public static final int TYPE_VALUE = 0;
    /** Any other field; it is not stored. */
    public static final int TYPE_OTHER = 1;

    public static int getId(Object obj) {
        try {
            return getIdField(obj.getClass()).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setId(Object obj, int id) {
        try {
            getIdField(obj.getClass()).setInt(obj, id);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Field getIdField(Class<?> cls) {
        for (Field f : getFields(cls)) {
            if (f.isAnnotationPresent(Id.class)) {
                return f;
            }
        }
        throw new IllegalArgumentException(cls.getName() + " has no @Id field");
    }

    /**
     * The instance fields of the class and its superclasses, superclass fields first.
     */
    public static Iterable<Field> getFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())
                        && !f.isSynthetic()) {
                    f.setAccessible(true);
                    own.add(f);
                }
            }
            fields.addAll(0, own);
        }
        return fields;
    }

    public static int getFieldTypeId(Field field) {
        Class<?> type = field.getType();
        if (type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class
                || type == Short.class || type == Byte.class || type == Boolean.class
                || type == Float.class || type == Double.class || type == Character.class) {
            return TYPE_VALUE;
        }
        return TYPE_OTHER;
    }
}
