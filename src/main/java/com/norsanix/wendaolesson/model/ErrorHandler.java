/*
 * Holds an error code and message, and success is true only while the code is NO_ERROR. getDefault
 * hands out one shared, changeable instance, so setCode or setMessage on it is seen by every
 * caller that holds it.
 */
package com.norsanix.wendaolesson.model;

/**
 * 错误处理
 */
public final class ErrorHandler {

    public static final int NO_ERROR = 0;

    public static final int USERNAME_INVALID = 1;
    public static final int USERNAME_OR_PASSWD_INVALID = 2;
    public static final int OPEN_TOKEN_INVALID = 3;
    public static final int REQUEST_EXCEPTION = 4;
    /**
     * Sits apart from the request codes 1 to 4, next to UNKNOWN at 4097.
     */
    public static final int NETWORK = 4096;
    public static final int UNKNOWN = 4097;

    private int mCode = NO_ERROR;
    private String mMessage;
    /**
     * Created once when the class loads and returned by every getDefault call.
     */
    private static ErrorHandler sInstance = new ErrorHandler();

    public ErrorHandler(int code, String msg) {
        mCode = code;
        mMessage = msg;
    }

    /**
     * Starts with NO_ERROR and an empty message, so success() is true.
     */
    public ErrorHandler() {
        this(NO_ERROR, "");
    }

    public static ErrorHandler getDefault() {
        return sInstance;
    }

    public boolean success() {
        return mCode == NO_ERROR;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
