package standin.mapbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;

/**
 * Stand-in for Mapbox's native renderer (libmapbox-gl): evaluation of layer and query filters on a
 * feature, for the expression operators filters are made of (all, any, none, !, ==, !=, <, <=, >,
 * >=, get, has, !has, in, !in, match, case, coalesce, literal, zoom, geometry-type, id,
 * to-string, to-number, to-boolean), the legacy forms (["==", "key", value] and the like) and the
 * "filter-…" operators the renderer turns legacy filters into (normalize), as a layer's getFilter
 * hands them back. An operator it does not know counts as true, so such a filter hides nothing.
 */
final class Filters {
    private static final Object UNKNOWN = new Object();

    private Filters() {
    }

    static boolean matches(JsonElement filter, Feature feature, double zoom) {
        if (filter == null || filter.isJsonNull()) {
            return true;
        }
        Object result = eval(filter, feature, zoom);
        return result == UNKNOWN || truthy(result);
    }

    private static boolean truthy(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && value != UNKNOWN;
    }

    private static Object value(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive p = element.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                return p.getAsDouble();
            }
            return p.getAsString();
        }
        return element;
    }

    private static Object property(Feature feature, String key) {
        JsonObject properties = feature.properties();
        return properties == null ? null : value(properties.get(key));
    }

    private static boolean isExpression(JsonElement element) {
        return element.isJsonArray() && element.getAsJsonArray().size() > 0
                && element.getAsJsonArray().get(0).isJsonPrimitive()
                && element.getAsJsonArray().get(0).getAsJsonPrimitive().isString();
    }

    /** A legacy filter names the property as a plain string in second place. */
    private static boolean legacy(JsonArray array) {
        return array.size() > 1 && array.get(1).isJsonPrimitive() && array.get(1).getAsJsonPrimitive().isString();
    }

    private static Object operand(JsonElement element, Feature feature, double zoom) {
        return isExpression(element) ? eval(element, feature, zoom) : value(element);
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Double && b instanceof Double) {
            return Double.compare((Double) a, (Double) b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Double && b instanceof Double) {
            return ((Double) a).doubleValue() == (Double) b;
        }
        return a == null ? b == null : a.equals(b);
    }

    static Object eval(JsonElement element, Feature feature, double zoom) {
        if (!isExpression(element)) {
            return value(element);
        }
        JsonArray a = element.getAsJsonArray();
        String op = a.get(0).getAsString();
        if (op.startsWith("filter-")) {
            return eval(fromFilterOperator(a), feature, zoom);
        }
        switch (op) {
            case "all":
                for (int i = 1; i < a.size(); i++) {
                    Object r = eval(a.get(i), feature, zoom);
                    if (r != UNKNOWN && !truthy(r)) {
                        return false;
                    }
                }
                return true;
            case "any":
                for (int i = 1; i < a.size(); i++) {
                    Object r = eval(a.get(i), feature, zoom);
                    if (r == UNKNOWN || truthy(r)) {
                        return true;
                    }
                }
                return false;
            case "none":
                for (int i = 1; i < a.size(); i++) {
                    if (truthy(eval(a.get(i), feature, zoom))) {
                        return false;
                    }
                }
                return true;
            case "!": {
                Object r = eval(a.get(1), feature, zoom);
                return r == UNKNOWN ? UNKNOWN : !truthy(r);
            }
            case "literal":
                return value(a.get(1));
            case "zoom":
                return zoom;
            case "id":
                return feature.id();
            case "geometry-type":
                return geometryType(feature);
            case "get":
                return a.size() > 2 ? UNKNOWN : property(feature, a.get(1).getAsString());
            case "has":
                if (a.size() > 2) {
                    return UNKNOWN;
                }
                return feature.properties() != null && feature.properties().has(a.get(1).getAsString());
            case "!has":
                return feature.properties() == null || !feature.properties().has(a.get(1).getAsString());
            case "to-string": {
                Object r = operand(a.get(1), feature, zoom);
                return r instanceof Double && ((Double) r) == Math.rint((Double) r) ? String.valueOf(((Double) r).longValue()) : String.valueOf(r);
            }
            case "to-number": {
                Object r = operand(a.get(1), feature, zoom);
                try {
                    return r instanceof Double ? r : Double.parseDouble(String.valueOf(r));
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            }
            case "to-boolean":
                return truthy(operand(a.get(1), feature, zoom));
            case "coalesce":
                for (int i = 1; i < a.size(); i++) {
                    Object r = operand(a.get(i), feature, zoom);
                    if (r != null && r != UNKNOWN) {
                        return r;
                    }
                }
                return null;
            case "case":
                for (int i = 1; i + 1 < a.size(); i += 2) {
                    if (truthy(operand(a.get(i), feature, zoom))) {
                        return operand(a.get(i + 1), feature, zoom);
                    }
                }
                return operand(a.get(a.size() - 1), feature, zoom);
            case "match": {
                Object input = operand(a.get(1), feature, zoom);
                for (int i = 2; i + 1 < a.size(); i += 2) {
                    JsonElement labels = a.get(i);
                    if (labels.isJsonArray()) {
                        for (JsonElement label : labels.getAsJsonArray()) {
                            if (same(input, value(label))) {
                                return operand(a.get(i + 1), feature, zoom);
                            }
                        }
                    } else if (same(input, value(labels))) {
                        return operand(a.get(i + 1), feature, zoom);
                    }
                }
                return operand(a.get(a.size() - 1), feature, zoom);
            }
            case "==":
            case "!=":
            case "<":
            case "<=":
            case ">":
            case ">=": {
                Object left;
                Object right;
                if (legacy(a) && !isExpression(a.get(1))) {
                    String key = a.get(1).getAsString();
                    left = "$type".equals(key) ? geometryType(feature) : "$id".equals(key) ? feature.id() : property(feature, key);
                    right = value(a.get(2));
                } else {
                    left = operand(a.get(1), feature, zoom);
                    right = operand(a.get(2), feature, zoom);
                }
                if (left == UNKNOWN || right == UNKNOWN) {
                    return UNKNOWN;
                }
                switch (op) {
                    case "==": return same(left, right);
                    case "!=": return !same(left, right);
                    default:
                        if (left == null || right == null) {
                            return false;
                        }
                        int c = compare(left, right);
                        return op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
                }
            }
            case "in":
            case "!in": {
                boolean found = false;
                if (legacy(a) && !isExpression(a.get(1))) {
                    Object left = property(feature, a.get(1).getAsString());
                    for (int i = 2; i < a.size(); i++) {
                        found |= same(left, value(a.get(i)));
                    }
                } else {
                    Object needle = operand(a.get(1), feature, zoom);
                    Object haystack = operand(a.get(2), feature, zoom);
                    if (haystack instanceof JsonArray) {
                        for (JsonElement item : (JsonArray) haystack) {
                            found |= same(needle, value(item));
                        }
                    } else if (haystack instanceof String && needle != null) {
                        found = ((String) haystack).contains(String.valueOf(needle));
                    }
                }
                return op.equals("in") == found;
            }
            default:
                return UNKNOWN;
        }
    }

    private static String geometryType(Feature feature) {
        if (feature.geometry() == null) {
            return null;
        }
        String type = feature.geometry().type();
        return type.startsWith("Multi") ? type.substring(5) : type;
    }

    /** A "filter-…" operator as the legacy filter it was made from. */
    private static JsonArray fromFilterOperator(JsonArray a) {
        String op = a.get(0).getAsString().substring("filter-".length());
        JsonArray legacy = new JsonArray();
        if (op.startsWith("type-") || op.startsWith("id-")) {
            legacy.add(op.substring(op.indexOf('-') + 1));
            legacy.add(op.startsWith("type-") ? "$type" : "$id");
        } else if (op.equals("has-id")) {
            legacy.add("has");
            legacy.add("$id");
            return legacy;
        } else {
            legacy.add(op);
        }
        for (int i = 1; i < a.size(); i++) {
            legacy.add(a.get(i));
        }
        return legacy;
    }

    /**
     * A filter as the renderer hands it back: legacy comparisons become "filter-…" operators
     * (["==", "key", 1] is ["filter-==", "key", 1.0]; != and !in are negated), numbers are doubles.
     */
    static JsonElement normalize(JsonElement filter) {
        if (filter == null || !filter.isJsonArray()) {
            return number(filter);
        }
        JsonArray a = filter.getAsJsonArray();
        JsonArray out = new JsonArray();
        if (!isExpression(filter)) {
            for (JsonElement e : a) {
                out.add(normalize(e));
            }
            return out;
        }
        String op = a.get(0).getAsString();
        boolean legacyKey = legacy(a) && !op.startsWith("filter-") && !op.equals("get") && !op.equals("literal");
        if (legacyKey && (op.equals("!=") || op.equals("!in") || op.equals("!has"))) {
            JsonArray positive = a.deepCopy();
            positive.set(0, new JsonPrimitive(op.equals("!=") ? "==" : op.substring(1)));
            JsonArray not = new JsonArray();
            not.add("!");
            not.add(normalize(positive));
            return not;
        }
        if (legacyKey && (op.equals("==") || op.equals("<") || op.equals("<=") || op.equals(">") || op.equals(">=")
                || op.equals("in") || op.equals("has"))) {
            String key = a.get(1).getAsString();
            boolean special = key.equals("$type") || key.equals("$id");
            out.add((special ? "filter-" + (key.equals("$type") ? "type-" : "id-") : "filter-") + op);
            for (int i = special ? 2 : 1; i < a.size(); i++) {
                out.add(number(a.get(i)));
            }
            return out;
        }
        out.add(op);
        for (int i = 1; i < a.size(); i++) {
            out.add(normalize(a.get(i)));
        }
        return out;
    }

    private static JsonElement number(JsonElement e) {
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            return new JsonPrimitive(e.getAsDouble());
        }
        return e;
    }

    static JsonElement parse(String json) {
        return json == null ? JsonNull.INSTANCE : com.google.gson.JsonParser.parseString(json);
    }
}
