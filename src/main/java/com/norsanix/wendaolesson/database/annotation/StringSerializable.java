package com.norsanix.wendaolesson.database.annotation;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Base of objects stored in a single text column. The object is written as its Gson JSON, so the
 * field names come from its @SerializedName annotations.
 */
public abstract class StringSerializable implements Serializable {

    private static final long serialVersionUID = 1L;

    public String toSerializedString() {
        return new Gson().toJson(this);
    }

    public static <T extends StringSerializable> T fromSerializedString(String text, Class<T> cls) {
        return new Gson().fromJson(text, cls);
    }
}
