package standin.mapbox;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Stand-in for Mapbox's native renderer (libmapbox-gl): the conversion of the values the Java
 * side passes down (expression arrays, numbers, strings, booleans, maps) into JSON, as the
 * renderer's value conversion does.
 */
final class Json {
    private static final Gson gson = new Gson();

    private Json() {
    }

    static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof Object[]) {
            JsonArray array = new JsonArray();
            for (Object item : (Object[]) value) {
                array.add(toJson(item));
            }
            return array;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof String) {
            return new JsonPrimitive((String) value);
        } else if (value instanceof Map) {
            return gson.toJsonTree(value);
        } else if (value.getClass().isArray()) {
            return gson.toJsonTree(value);
        }
        return new JsonPrimitive(String.valueOf(value));
    }
}
