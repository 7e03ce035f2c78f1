// Stand-in for icepick's Icepick: saves and restores the @State fields of an object by reflection.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Copies each @State field of the target, its superclasses' included, into a Bundle under the
 * declaring class and field name, and back again.
 */
public final class Icepick {

    private Icepick() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        if (target == null || state == null) {
            return;
        }
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isAnnotationPresent(State.class) || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                String key = key(c, f);
                Object value;
                try {
                    value = f.get(target);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                put(state, key, f, value);
            }
        }
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        if (target == null || state == null) {
            return;
        }
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                String key = key(c, f);
                if (!f.isAnnotationPresent(State.class) || Modifier.isStatic(f.getModifiers())
                        || !state.containsKey(key)) {
                    continue;
                }
                f.setAccessible(true);
                try {
                    // Primitive fields take the boxed value that the Bundle hands back.
                    f.set(target, state.get(key));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static String key(Class<?> c, Field f) {
        return c.getName() + "." + f.getName();
    }

    private static void put(Bundle state, String key, Field f, Object value) {
        Class<?> t = f.getType();
        if (t == boolean.class) {
            state.putBoolean(key, (Boolean) value);
        } else if (t == int.class) {
            state.putInt(key, (Integer) value);
        } else if (t == long.class) {
            state.putLong(key, (Long) value);
        } else if (t == float.class) {
            state.putFloat(key, (Float) value);
        } else if (t == double.class) {
            state.putDouble(key, (Double) value);
        } else if (t == short.class) {
            state.putShort(key, (Short) value);
        } else if (t == byte.class) {
            state.putByte(key, (Byte) value);
        } else if (t == char.class) {
            state.putChar(key, (Character) value);
        } else if (value == null || value instanceof Serializable) {
            // A null is kept too, so that restoring sets the field back to null.
            state.putSerializable(key, (Serializable) value);
        } else if (value instanceof Parcelable) {
            state.putParcelable(key, (Parcelable) value);
        } else {
            throw new IllegalArgumentException("@State field " + f + " is neither Serializable nor Parcelable");
        }
    }
}
