/*
 * Gson exclusion strategy: a field is skipped exactly when it carries the Exclude annotation, and
 * no class is ever skipped as a whole.
 */
package co.pritavio.androidcore.model.parser;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves fields marked with @Exclude out of Gson's reading and writing.
 */
public class AnnotationExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(Exclude.class) != null;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
