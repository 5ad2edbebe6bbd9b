// Stands in for the Ason library (com.afollestad.ason): JSON name of a field for Ason.serialize/deserialize.
package com.afollestad.ason;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AsonName {
    String name();
}
