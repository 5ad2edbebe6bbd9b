// Stands in for the Ason library (com.afollestad.ason): a JSON object backed by the platform org.json.JSONObject,
// with dotted key paths ("a.b", "$n" for an array index) and reflection binding of plain classes.
package com.afollestad.ason;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Ason {

    private final JSONObject json;

    public Ason() {
        json = new JSONObject();
    }

    /** null gives an empty object; malformed text throws IllegalArgumentException. */
    public Ason(String json) {
        try {
            this.json = json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    Ason(JSONObject json) {
        this.json = json;
    }

    // ---- reads ----

    /** Stored value: objects as Ason, arrays as AsonArray, Float as Double; missing or JSON null gives null. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) wrap(find(key));
    }

    public <T> T get(String key, T defaultValue) {
        T value = get(key);
        return value != null ? value : defaultValue;
    }

    // The typed getters cast, they do not convert: a value of another type throws ClassCastException.
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return get(key, defaultValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Integer value = get(key, defaultValue);
        return value;
    }

    public boolean getBool(String key) {
        return getBool(key, false);
    }

    public boolean getBool(String key, boolean defaultValue) {
        Boolean value = get(key, defaultValue);
        return value;
    }

    public double getDouble(String key) {
        Double value = get(key, 0d);
        return value;
    }

    /** org.json never holds a Float, so any number is narrowed here. */
    public float getFloat(String key) {
        Number value = get(key, (Number) 0f);
        return value.floatValue();
    }

    public boolean has(String key) {
        return get(key) != null;
    }

    public boolean isNull(String key) {
        return get(key) == null;
    }

    public Ason getJsonObject(String key) {
        return get(key);
    }

    public <IT> AsonArray<IT> getJsonArray(String key) {
        return get(key);
    }

    /** null when the key is missing. */
    public <T> List<T> getList(String key, Class<T> itemCls) {
        AsonArray<T> array = getJsonArray(key);
        if (array == null) {
            return null;
        }
        JSONArray stock = array.toStockJson();
        List<T> list = new ArrayList<>(stock.length());
        for (int i = 0; i < stock.length(); i++) {
            list.add(itemCls.cast(wrap(stock.opt(i))));
        }
        return list;
    }

    // ---- writes ----

    /** One value is stored as is (null as JSON null), several or none as a JSON array. */
    public Ason put(String key, Object... values) {
        Object value;
        if (values == null) {
            value = JSONObject.NULL;
        } else if (values.length == 1) {
            value = unwrap(values[0]);
        } else {
            JSONArray array = new JSONArray();
            for (Object item : values) {
                array.put(unwrap(item));
            }
            value = array;
        }
        String[] parts = split(key);
        Object parent = json;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = step(parent, parts[i]);
            if (!(next instanceof JSONObject) && !(next instanceof JSONArray)) {
                next = new JSONObject();
                store(parent, parts[i], next);
            }
            parent = next;
        }
        store(parent, parts[parts.length - 1], value);
        return this;
    }

    public Ason remove(String key) {
        String[] parts = split(key);
        Object parent = json;
        for (int i = 0; i < parts.length - 1 && parent != null; i++) {
            parent = step(parent, parts[i]);
        }
        String last = parts[parts.length - 1];
        if (parent instanceof JSONObject) {
            ((JSONObject) parent).remove(last);
        } else if (parent instanceof JSONArray && last.startsWith("$")) {
            ((JSONArray) parent).remove(index(last));
        }
        return this;
    }

    /** The live backing object, not a copy. */
    public JSONObject toStockJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    // ---- binding ----

    public static <T> T deserialize(String json, Class<T> cls) {
        return deserialize(new Ason(json), cls);
    }

    /**
     * Fills a new instance (no-arg constructor) from the class's own declared fields. A field typed Object
     * gets a JSON array as Object[]; a scalar where an object is expected throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(Ason json, Class<T> cls) {
        if (cls == JSONObject.class) {
            return (T) json.toStockJson();
        }
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field field : cls.getDeclaredFields()) {
                if (skip(field)) {
                    continue;
                }
                Object value = json.get(nameOf(field));
                if (value == null) {
                    continue;
                }
                field.setAccessible(true);
                field.set(object, bind(value, field.getType()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot deserialize " + cls.getName() + ": " + e, e);
        }
    }

    private static Object bind(Object value, Class<?> type) {
        if (type == Object.class && value instanceof AsonArray) {
            JSONArray array = ((AsonArray<?>) value).toStockJson();
            Object[] items = new Object[array.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = wrap(array.opt(i));
            }
            return items;
        }
        if (type == JSONObject.class) {
            return ((Ason) value).toStockJson();
        }
        if (type == JSONArray.class) {
            return ((AsonArray<?>) value).toStockJson();
        }
        if (type != Object.class && (type.isPrimitive() || type.isInstance(value))) {
            return value;
        }
        return deserialize((Ason) value, type);
    }

    /** Fields of the whole class chain (superclass first); null fields become JSON null. */
    public static Ason serialize(Object object) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> cls = object.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            chain.add(0, cls);
        }
        Ason result = new Ason();
        try {
            for (Class<?> cls : chain) {
                for (Field field : cls.getDeclaredFields()) {
                    if (skip(field)) {
                        continue;
                    }
                    field.setAccessible(true);
                    result.put(nameOf(field), field.get(object));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot serialize " + object.getClass().getName() + ": " + e, e);
        }
        return result;
    }

    private static boolean skip(Field field) {
        return field.isSynthetic() || field.getName().startsWith("this$") || field.isAnnotationPresent(AsonIgnore.class);
    }

    private static String nameOf(Field field) {
        AsonName name = field.getAnnotation(AsonName.class);
        return name != null ? name.name() : field.getName();
    }

    // ---- helpers ----

    private static String[] split(String key) {
        return key.split("\\.", -1);
    }

    private static int index(String part) {
        return Integer.parseInt(part.substring(1));
    }

    private Object find(String key) {
        Object current = json;
        for (String part : split(key)) {
            current = step(current, part);
        }
        return current;
    }

    private static Object step(Object container, String part) {
        if (container instanceof JSONObject) {
            return ((JSONObject) container).opt(part);
        }
        if (container instanceof JSONArray && part.startsWith("$")) {
            return ((JSONArray) container).opt(index(part));
        }
        return null;
    }

    private static void store(Object container, String part, Object value) {
        try {
            if (container instanceof JSONArray && part.startsWith("$")) {
                ((JSONArray) container).put(index(part), value);
            } else {
                ((JSONObject) container).put(part, value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object wrap(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return new Ason((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new AsonArray<>((JSONArray) value);
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }

    private static Object unwrap(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Ason) {
            return ((Ason) value).toStockJson();
        }
        if (value instanceof AsonArray) {
            return ((AsonArray<?>) value).toStockJson();
        }
        return value;
    }
}
