package fr.obverio.link;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/** Petit outil JSON au-dessus de Gson ; un texte JSON tient sur une ligne. */
public final class Json {

    // Whole numbers stay longs, so an id read from Robert goes back as it came.
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private Json() {
    }

    /** @return the object, or null for an empty text; throws on anything that is not a JSON object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        return GSON.fromJson(text, LinkedHashMap.class);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> asObject(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : null;
    }

    public static String str(Object o, String def) {
        return o instanceof String s ? s : def;
    }

    /** Example: obj("type", "join", "name", "Alex"), in that order. */
    public static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** Never writes a line break: the queue keeps one event a line. */
    public static String stringify(Object o) {
        return GSON.toJson(o);
    }
}
