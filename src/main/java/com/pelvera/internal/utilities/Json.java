package com.pelvera.internal.utilities;

import android.annotation.TargetApi;
import android.location.Location;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(19)
@SuppressWarnings("unchecked")
public class Json {
    private static final String TAG = "Json";

    /**
     * Boxed types sent straight to deserializeSimple. Primitive targets are caught separately by
     * isPrimitive.
     */
    private static Set<Class> SIMPLE_TYPES = new HashSet<Class>();
    static {
        SIMPLE_TYPES.add(String.class);
        SIMPLE_TYPES.add(Integer.class);
        SIMPLE_TYPES.add(Double.class);
        SIMPLE_TYPES.add(Float.class);
        SIMPLE_TYPES.add(Long.class);
        SIMPLE_TYPES.add(Boolean.class);
        SIMPLE_TYPES.add(Number.class);
    }

    /**
     * Passes no element type, so collection targets should go through deserializeList. Checked
     * reflection and JSON exceptions surface as SerializationException.
     */
    public static <T> T deserialize(Class<T> forType, Object input) throws SerializationException {
        try {
            return deserialize(forType, input, null);
        } catch (IllegalAccessException e) {
            throw new SerializationException(e);
        } catch (InstantiationException e) {
            throw new SerializationException(e);
        } catch (NoSuchMethodException e) {
            throw new SerializationException(e);
        } catch (InvocationTargetException e) {
            throw new SerializationException(e);
        } catch (JSONException e) {
            throw new SerializationException(e);
        }
    }

    // elementType carries the element (or map value) type argument of the target field, since type erasure destroys generic type information at runtime.
    private static <T> T deserialize(Class<T> forType, Object input, final Class<?> elementType) throws JSONException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, SerializationException {
        // The order below matters. Simple and container types are rebuilt before the direct cast
        // is tried, so a JSONArray bound for a List field becomes a new list rather than failing
        // the cast.
        // JSON null (the JSONObject.NULL sentinel) is null; primitive targets go on to deserializeSimple.
        if (input == null || (input == JSONObject.NULL && (forType == null || !forType.isPrimitive()))) return null;
        // An element of unknown type (a raw or nested generic declaration) keeps its JSON value.
        if (forType == null) return (T) input;

        // simple data types
        if (SIMPLE_TYPES.contains(forType) || forType.isPrimitive()) return deserializeSimple(forType, input);

        // collection types (existence affected by erasure...)
        else if (Collection.class.isAssignableFrom(forType)) return deserializeCollection(forType, input, elementType);

        // map types
        else if (Map.class.isAssignableFrom(forType)) return deserializeMap(forType, input, elementType);

        else if (Date.class.equals(forType)) return forType.cast(new Date(((Number) input).longValue()));

        // typecasts for collections, maps and simple types should be aggressively stripped out first
        else if (forType.isAssignableFrom(input.getClass())) return forType.cast(input);

        else {
            if (input instanceof JSONObject) {
                // Requires a no-argument constructor of any visibility; otherwise
                // NoSuchMethodException is thrown. Only fields declared on forType itself are
                // filled, not inherited ones.
                Constructor<T> constructor = forType.getDeclaredConstructor();
                constructor.setAccessible(true);
                T object = constructor.newInstance();

                // map the fields declared on this class by their JSON name
                Map<String, Field> fieldsByName = new HashMap<String, Field>();
                for (Field field : forType.getDeclaredFields()) {
                    String name = field.getName();
                    if (field.getAnnotation(Name.class) != null) {
                        name = field.getAnnotation(Name.class).value();
                    }
                    field.setAccessible(true);
                    // If two fields resolve to the same JSON name, the later one in the declared
                    // order wins.
                    fieldsByName.put(name, field);
                }

                JSONObject inputJson = (JSONObject) input;
                Iterator keys = inputJson.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Field field = fieldsByName.get(key);
                    if (field != null) {
                        Class<?> elementTypeOnCurrentField = null;
                        if (field.getGenericType() instanceof ParameterizedType) {
                            final ParameterizedType ptype = (ParameterizedType) field.getGenericType();
                            if (ptype.getActualTypeArguments().length > 0) {
                                // Only the last type argument is passed down, as a plain class: the
                                // element type of a collection or the value type of a map. A nested
                                // generic gives its raw class and a wildcard its upper bound, so
                                // List<Map<String, Foo>> yields Map, whose values keep their JSON form.
                                Type typeArgument = ptype.getActualTypeArguments()[ptype.getActualTypeArguments().length - 1];
                                if (typeArgument instanceof WildcardType) typeArgument = ((WildcardType) typeArgument).getUpperBounds()[0];
                                if (typeArgument instanceof ParameterizedType) typeArgument = ((ParameterizedType) typeArgument).getRawType();
                                if (typeArgument instanceof Class) elementTypeOnCurrentField = (Class<?>) typeArgument;
                            }
                        }
                        field.set(object, deserialize(field.getType(), inputJson.get(key), elementTypeOnCurrentField));
                    } else {
                        // Unknown keys are logged and ignored rather than failing the whole
                        // object.
                        DebugLog.e(TAG, "Skipping unknown field " + key);
                    }
                }
                return object;
            } else {
                throw new IllegalArgumentException("Can't deserialize " + input.getClass() + " into " + forType);
            }
        }
    }

    private static <T> T deserializeCollection(final Class<T> forType, final Object input, final Class<?> elementType) throws IllegalAccessException, InstantiationException,
            JSONException, NoSuchMethodException, InvocationTargetException, SerializationException {
        Collection collection;

        // A concrete type is created through its accessible no-argument constructor.
        if (!forType.isInterface()) {
            // implementation type, simple
            collection = (Collection) forType.newInstance();
        } else {
            // interface type, guessing about the implementation; if we can't, then we have an issue
            if (forType.isAssignableFrom(ArrayList.class)) {
                collection = new ArrayList();
            } else if (forType.isAssignableFrom(HashSet.class)) {
                collection = new HashSet();
            } else {
                throw new InstantiationException("Can't instantiate " + forType);
            }
        }

        // populate
        if (input instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) input).length(); i++) {
                collection.add(deserialize(elementType, ((JSONArray) input).get(i), null));
            }
        } else {
            // A single non-array value becomes a one-element collection.
            DebugLog.i(TAG, "Collection type: " + elementType + " with obj: " + input);
            collection.add(deserialize(elementType, input, null));
        }

        return (T) collection;
    }

    /**
     * elementType is the element class, e.g. deserializeList(ArrayList.class, Foo.class, array) gives
     * an ArrayList of Foo.
     */
    public static <T> T deserializeList(final Class<T> forType, final Class<?> elementType, final JSONArray input) throws SerializationException {
        try {
            return deserialize(forType, input, elementType);
        }  catch (IllegalAccessException e) {
            throw new SerializationException(e);
        } catch (InstantiationException e) {
            throw new SerializationException(e);
        } catch (NoSuchMethodException e) {
            throw new SerializationException(e);
        } catch (InvocationTargetException e) {
            throw new SerializationException(e);
        } catch (JSONException e) {
            throw new SerializationException(e);
        }
    }

    private static <T> T deserializeMap(Class<T> forType, final Object input, final Class<?> valueType) throws IllegalAccessException, InstantiationException, JSONException,
            NoSuchMethodException, InvocationTargetException, SerializationException {
        Map map;

        if (!forType.isInterface()) {
            // implementation type, simple
            map = (Map) forType.newInstance();
        } else {
            // interface type, guessing about the implementation; if we can't, then we have an issue
            if (forType.isAssignableFrom(HashMap.class)) {
                // HashMap satisfies Map; SortedMap and other map interfaces throw.
                map = new HashMap();
            } else {
                throw new InstantiationException("Can't instantiate " + forType);
            }
        }

        // populate
        if (input instanceof JSONObject) {
            final JSONObject inputJson = (JSONObject) input;
            for (Iterator it = inputJson.keys(); it.hasNext(); ) {
                String key = (String) it.next();

                // map means key is string always

                // valueType receives the map's value type argument passed down by the caller
                map.put(key, deserialize(valueType, inputJson.get(key), null));
            }
        } else {
            throw new IllegalArgumentException("Can't deserialize " + input.getClass() + " into " + forType);
        }

        return (T) map;
    }

    public static <T> T deserializeSimple(final Class<T> forType, final Object input) throws SerializationException {
        // && binds tighter than ||. Null and JSON null yield null for non-primitive targets, and the
        // text "null" yields null unless the target is String or primitive, so a String target keeps
        // "null" as text.
        if ((input == null || input == JSONObject.NULL) && !forType.isPrimitive() || ("null".equals(input) && !String.class.equals(forType) && !forType.isPrimitive())) return null;

        if ((input instanceof JSONObject) || (input instanceof JSONArray)) {
            throw new SerializationException("Cannot parse arrays or objects into simple types");
        } else if (forType.isAssignableFrom(boolean.class) || forType.isAssignableFrom(Boolean.class)) {
            return (T) parseToClass(Boolean.class, input);
        } else if (Number.class.equals(forType)) {
            // A Number target keeps the JSON number as it is, so 4.99 stays a Double.
            return (T) (input instanceof Number ? input : parseToClass(Double.class, input));
        } else if (forType.isAssignableFrom(Integer.class) || forType.isAssignableFrom(int.class)) {
            // Whole-number types parse through Double, so "3.9" becomes 3. Values beyond the int
            // range saturate at its limits, and longs above 2^53 lose precision.
            return (T) Integer.valueOf(parseToClass(Double.class, input).intValue());
        } else if (forType.isAssignableFrom(Long.class) || forType.isAssignableFrom(long.class)) {
            return (T) Long.valueOf(parseToClass(Double.class, input).longValue());
        } else if (forType.isAssignableFrom(Float.class) || forType.isAssignableFrom(float.class)) {
            return (T) Float.valueOf(parseToClass(Double.class, input).floatValue());
        } else if (forType.isAssignableFrom(Double.class) || forType.isAssignableFrom(double.class)) {
            return (T) parseToClass(Double.class, input);
        } else if (forType.isAssignableFrom(Short.class) || forType.isAssignableFrom(short.class)) {
            // Short and byte narrow through int and wrap, e.g. 40000 becomes -25536 as a short.
            return (T) Short.valueOf(parseToClass(Double.class, input).shortValue());
        } else if (forType.isAssignableFrom(Byte.class) || forType.isAssignableFrom(byte.class)) {
            return (T) Byte.valueOf(parseToClass(Double.class, input).byteValue());
        } else if (forType.isAssignableFrom(Character.class) || forType.isAssignableFrom(char.class)) {
            final String text = parseString(input);
            if (text.length() != 1) throw new SerializationException("Can't parse " + input + " into " + forType);
            return (T) Character.valueOf(text.charAt(0));
        } else if (forType.isAssignableFrom(String.class)) {
            return (T) parseString(input);
        } else {
            // Unsupported targets yield null rather than an error.
            return null;
        }
    }

    // for the basic types
    private static String parseString(final Object input) throws SerializationException {
        if (input instanceof String) {
            return (String) input;
        } else {
            try {
                return (String) input.getClass().getMethod("toString").invoke(input);
            } catch (NoSuchMethodException e) {
                throw new SerializationException("Can't parse " + input + " into String (not a string and no toString)", e);
            } catch (InvocationTargetException e) {
                throw new SerializationException(e);
            } catch (IllegalAccessException e) {
                throw new SerializationException(e);
            }
        }
    }

    // for the simple types
    private static <T> T parseToClass(final Class<T> forType, final Object input) throws SerializationException {
        // Input that is already the target type is returned unchanged. An Integer 5 for Double
        // goes through "5" and becomes 5.0.
        if (forType.isAssignableFrom(input.getClass())) {
            return forType.cast(input);
        }

        String inputStr;
        if (input instanceof String) {
            inputStr = (String) input;
        } else {
            try {
                inputStr = (String) input.getClass().getMethod("toString").invoke(input);
            } catch (NoSuchMethodException e) {
                throw new SerializationException("Can't parse " + input + " into " + forType + " (not a string and no toString)", e);
            } catch (InvocationTargetException e) {
                throw new SerializationException(e);
            } catch (IllegalAccessException e) {
                throw new SerializationException(e);
            }
        }

        if (inputStr != null) {
            try {
                // Relies on a static valueOf(String) on the target. A NumberFormatException
                // arrives wrapped in InvocationTargetException, and Boolean.valueOf maps any text
                // other than "true" (any case) to false.
                return forType.cast(forType.getMethod("valueOf", String.class).invoke(null, inputStr));
            } catch (NoSuchMethodException e) {
                throw new SerializationException("Can't parse " + input + " into " + forType + " (no valueOf)", e);
            } catch (InvocationTargetException e) {
                throw new SerializationException(e);
            } catch (IllegalAccessException e) {
                throw new SerializationException(e);
            }
        } else {
            throw new SerializationException("Can't parse " + input + " into " + forType);
        }
    }

    /**
     * Serializes the passed in object through reflection to a JSON value
     * @param object the Java object to serialize to a json object
     * @return an Object (either a JSONObject, JSONArray, or Primitive instance)
     */
    public static Object serialize(final Object object) throws SerializationException {
        // Null stays null. Callers drop null fields rather than writing a JSON null.
        if (object == null) return null;

        // Dates as epoch milliseconds
        if (object instanceof Date) return ((Date) object).getTime();

        // Base Types
        else if (object instanceof String || object instanceof Number || object instanceof Boolean || object instanceof Character || object.getClass().isPrimitive()) return object;

        // Maps
        else if (object instanceof Map) {
            final Map map = (Map) object;
            final JSONObject jsonMap = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet()) {
                try {
                    // Keys are stringified, so Integer 1 and "1" collide and the later entry wins.
                    jsonMap.put(entry.getKey().toString(), serialize(entry.getValue()));
                } catch (JSONException e) {
                    throw new SerializationException(e);
                }
            }
            return jsonMap;
        }

        // Lists/Arrays/Other Iterables
        else if (object instanceof Iterable) {
            final Iterable iterable = (Iterable) object;
            final JSONArray array = new JSONArray();
            for (Object value : iterable) {
                array.put(serialize(value));
            }
            return array;
        }

        // Complex Types
        else {
            JSONObject json = new JSONObject();
            // Only the instance fields declared on the object's own class are written, with the same names
            // deserialize reads.
            Field[] declaredFields = object.getClass().getDeclaredFields();
            for (Field field : declaredFields) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    final Object value = field.get(object);
                    String name = field.getName();
                    if (field.getAnnotation(Name.class) != null) {
                        name = field.getAnnotation(Name.class).value();
                    }
                    if (value != null) json.put(name, serialize(value));
                } catch (JSONException e) {
                    throw new SerializationException(e);
                } catch (IllegalAccessException e) {
                    throw new SerializationException(e);
                }
            }
            return json;
        }
    }

    public static JSONObject serializeLocation(Location location) {
        try {
            JSONObject jsonObject = new JSONObject();
            // JSONObject.put with a double throws JSONException for NaN or infinite values, which
            // is rethrown unchecked.
            jsonObject.put("lat", location.getLatitude());
            jsonObject.put("long", location.getLongitude());

            // Accuracy is written only when the fix has one, so readers must treat the key as
            // optional.
            if (location.hasAccuracy()) {
                jsonObject.put("accuracy", location.getAccuracy());
            }

            // Milliseconds become whole seconds by integer division, e.g. 1500 ms gives 1.
            jsonObject.put("timestamp", location.getTime() / 1000L);

            return jsonObject;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
