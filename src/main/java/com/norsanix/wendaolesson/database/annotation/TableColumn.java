package com.norsanix.wendaolesson.database.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field stored as a column named after the field. A primary key column is an
 * auto-increment integer that inserts leave out.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableColumn {
    boolean primaryKey() default false;
}
