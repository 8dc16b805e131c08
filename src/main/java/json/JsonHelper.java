package json;

import java.lang.reflect.Field;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import annotations.JsonName;

/**
 * JSON to and from objects, done by Gson. A field's name is its {@link JsonName} when it has one.
 */
public class JsonHelper {
    static final FieldNamingStrategy NAMES = new FieldNamingStrategy() {
        @Override
        public String translateName(Field f) {
            JsonName name = f.getAnnotation(JsonName.class);
            return name != null ? name.value() : FieldNamingPolicy.IDENTITY.translateName(f);
        }
    };

    private final Gson gson;

    public JsonHelper() {
        this(new GsonBuilder().setFieldNamingStrategy(NAMES).create());
    }

    JsonHelper(Gson gson) {
        this.gson = gson;
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
