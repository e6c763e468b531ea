// Stand-in for the Firebase Realtime Database client (not served by the registries); see README.
// Turns Java values into tree nodes and back. A node is null (absent), a String, Long, Double,
// Boolean, or a Map of child name to node; lists are stored as children "0".."n-1", and model
// objects by their getters and read back through their setters, as the real client does.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Mapper {
    /** Children whose names are 32-bit integers come first in numeric order, then the rest by name. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asIndex(a), y = asIndex(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private Mapper() {
    }

    static List<String> segments(String path) {
        List<String> result = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) result.add(segment);
        }
        return result;
    }

    static Integer asIndex(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // A whole double stays a Double here, while Firebase reads 1.0 back as a Long.
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(children, String.valueOf(entry.getKey()), toNode(entry.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) put(children, String.valueOf(i), toNode(list.get(i)));
        } else {
            // Only getters are read; Firebase also writes public fields.
            for (Method getter : value.getClass().getMethods()) {
                String name = propertyOf(getter);
                if (name != null) put(children, name, toNode(invoke(getter, value)));
            }
        }
        // An array, or a class with no getters, stores nothing here; Firebase throws for both.
        return children.isEmpty() ? null : children;
    }

    private static void put(Map<String, Object> children, String name, Object node) {
        if (node != null) children.put(name, node);
    }

    private static String propertyOf(Method method) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) return null;
        String property = name.startsWith("get") ? name.substring(3)
                : name.startsWith("is") && method.getReturnType() == boolean.class ? name.substring(2) : "";
        return property.isEmpty() ? null : Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException("Could not use " + method, e);
        }
    }

    /** Deep copy, so a snapshot keeps the data it was taken with. */
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> children = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            children.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return children;
    }

    /** Plain Java form: a Map, or an ArrayList where the children are "0".."n-1". */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> children = (Map<?, ?>) node;
        boolean isList = true;
        // Only gapless 0..n-1 keys give a list here; Firebase also lists gappy integer keys, with
        // nulls filling the gaps.
        for (int i = 0; i < children.size() && isList; i++) isList = children.containsKey(String.valueOf(i));
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < children.size(); i++) list.add(toPlain(children.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : children.entrySet()) {
            map.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        if (node == null) return null;
        Object plain = toPlain(node);
        Class<?> boxed = box(type);
        if (boxed.isInstance(plain)) return (T) plain;
        if (plain instanceof Number && Number.class.isAssignableFrom(boxed) && !(plain instanceof Double
                && boxed != Double.class && boxed != Float.class)) {
            Number number = (Number) plain;
            // Longs beyond the int range wrap here; Firebase throws for them.
            if (boxed == Integer.class) return (T) Integer.valueOf(number.intValue());
            if (boxed == Long.class) return (T) Long.valueOf(number.longValue());
            if (boxed == Double.class) return (T) Double.valueOf(number.doubleValue());
            if (boxed == Float.class) return (T) Float.valueOf(number.floatValue());
        }
        if (!(node instanceof Map) || boxed.isPrimitive() || boxed.getName().startsWith("java.")) {
            // Firebase throws DatabaseException here; this stub throws RuntimeException.
            throw new RuntimeException("Can't convert object of type " + plain.getClass().getName()
                    + " to type " + type.getName());
        }
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                for (Method setter : type.getMethods()) {
                    if (setter.getParameterTypes().length == 1
                            && setter.getName().equalsIgnoreCase("set" + entry.getKey())) {
                        invoke(setter, bean, convert(entry.getValue(), setter.getParameterTypes()[0]));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Class " + type.getName() + " needs a constructor without arguments", e);
        }
    }

    private static Class<?> box(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        return type;
    }

    /** Order of values for orderByChild: absent, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return ((Boolean) value) ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }
}
