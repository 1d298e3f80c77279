package com.norsanix.wendaolesson.database.annotation;

import android.content.ContentValues;
import android.database.Cursor;

import com.norsanix.wendaolesson.utils.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps classes marked with @TableName to SQLite tables. Every @TableColumn field is a column
 * named after the field. Numbers stay numeric, booleans are stored as the text 'true' or
 * 'false', and StringSerializable fields are stored as their serialized text. The primary key is
 * an auto-increment integer and is never written by getContentValues.
 */
public final class AnnotationUtils {

    private static final String TAG = "AnnotationUtils";

    private AnnotationUtils() {}

    public static String getTableName(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static String getCreationSql(Class<?> cls) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(getTableName(cls)).append(" (");
        boolean first = true;
        for (Field field : getColumnFields(cls)) {
            if (!first) {
                sql.append(", ");
            }
            first = false;
            sql.append(field.getName()).append(' ');
            if (field.getAnnotation(TableColumn.class).primaryKey()) {
                sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
            } else {
                sql.append(getColumnType(field.getType()));
            }
        }
        sql.append(")");
        return sql.toString();
    }

    public static String getDropSql(Class<?> cls) {
        return "DROP TABLE IF EXISTS " + getTableName(cls);
    }

    /**
     * Values of every column except the primary key.
     */
    public static ContentValues getContentValues(Object obj) {
        ContentValues values = new ContentValues();
        for (Field field : getColumnFields(obj.getClass())) {
            if (field.getAnnotation(TableColumn.class).primaryKey()) {
                continue;
            }
            String name = field.getName();
            Class<?> type = field.getType();
            try {
                Object value = field.get(obj);
                if (value == null) {
                    values.putNull(name);
                } else if (type == int.class) {
                    values.put(name, (Integer) value);
                } else if (type == long.class) {
                    values.put(name, (Long) value);
                } else if (type == float.class) {
                    values.put(name, (Float) value);
                } else if (type == boolean.class) {
                    values.put(name, String.valueOf(value));
                } else if (StringSerializable.class.isAssignableFrom(type)) {
                    values.put(name, ((StringSerializable) value).toSerializedString());
                } else {
                    values.put(name, String.valueOf(value));
                }
            } catch (IllegalAccessException e) {
                Logger.e(TAG, e.toString());
            }
        }
        return values;
    }

    /**
     * Builds an object of cls from the cursor's current row, filling every column field, the
     * primary key too. Fields without a matching column keep their initial values. Returns null
     * when the object cannot be built.
     */
    public static Object objectForCursor(Cursor cursor, Class<?> cls) {
        Object obj;
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            obj = constructor.newInstance();
        } catch (Exception e) {
            Logger.e(TAG, e.toString());
            return null;
        }
        for (Field field : getColumnFields(cls)) {
            int index = cursor.getColumnIndex(field.getName());
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                if (cursor.isNull(index)) {
                    // A null column reads back as null; primitives keep their initial values.
                    if (!type.isPrimitive()) {
                        field.set(obj, null);
                    }
                } else if (type == int.class) {
                    field.set(obj, cursor.getInt(index));
                } else if (type == long.class) {
                    field.set(obj, cursor.getLong(index));
                } else if (type == float.class) {
                    field.set(obj, cursor.getFloat(index));
                } else if (type == boolean.class) {
                    field.set(obj, Boolean.parseBoolean(cursor.getString(index)));
                } else if (StringSerializable.class.isAssignableFrom(type)) {
                    field.set(obj, StringSerializable.fromSerializedString(cursor.getString(index),
                            type.asSubclass(StringSerializable.class)));
                } else {
                    field.set(obj, cursor.getString(index));
                }
            } catch (Exception e) {
                Logger.e(TAG, e.toString());
            }
        }
        return obj;
    }

    private static String getColumnType(Class<?> type) {
        if (type == int.class || type == long.class) {
            return "INTEGER";
        }
        if (type == float.class) {
            return "REAL";
        }
        return "TEXT";
    }

    private static List<Field> getColumnFields(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : cls.getDeclaredFields()) {
            if (field.isAnnotationPresent(TableColumn.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
