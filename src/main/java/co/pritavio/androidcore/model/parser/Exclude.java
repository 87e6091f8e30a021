/*
 * Field-only marker annotation kept at runtime, so reflection can find it on fields.
 */
package co.pritavio.androidcore.model.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Exclude {
}
