// Stands in for the Ason library (com.afollestad.ason): marks a field that Ason.serialize/deserialize skip.
package com.afollestad.ason;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AsonIgnore {
}
