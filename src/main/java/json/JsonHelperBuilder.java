package json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;

/**
 * Builds a {@link JsonHelper}; {@link #configure()} limits it to the fields marked
 * {@code @PersistedField} (annotations.PersistedField or app.annotation.PersistedField).
 */
public class JsonHelperBuilder {
    private final GsonBuilder builder = new GsonBuilder().setFieldNamingStrategy(JsonHelper.NAMES);

    public JsonHelperBuilder configure() {
        builder.setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getAnnotation(annotations.PersistedField.class) == null
                        && f.getAnnotation(app.annotation.PersistedField.class) == null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        });
        return this;
    }

    public JsonHelper create() {
        return new JsonHelper(builder.create());
    }
}
