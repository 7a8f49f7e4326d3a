/*
 * An error item queued through TrackedErrorsManager and sent as JSON. One constructor takes every
 * field explicitly; the other derives them from a caught exception's top stack frame.
 */
package com.pelvera.internal;

import com.pelvera.internal.utilities.DebugLog;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class TrackedError extends TrackedItem {
    public static final String TAG = "TrackedError";

    public static final String TYPE_JAVA_CAUGHT = "JavaCaughtError";

    private String mMessage;
    private String mType;
    private String mSource;
    private Integer mLineNumber;
    private Integer mColumnNumber;
    private String mStackTrace;

    public TrackedError(String message, String type, String source, Integer lineNumber,
            Integer columnNumber, String stackTrace, Date date) {
        super(date);

        mMessage = message;
        mType = type;
        mSource = source;
        mLineNumber = lineNumber;
        mColumnNumber = columnNumber;
        mStackTrace = stackTrace;

        DebugLog.e(TAG, "New TrackedError: " + mMessage);
    }

    /**
     * For a top frame Foo.java / com.x.Foo / bar / 42, source becomes "Foo.java com.x.Foo bar 42"
     * and lineNumber becomes 42. columnNumber stays null, and with an empty stack trace source,
     * lineNumber and stackTrace also stay null.
     */
    public TrackedError(Exception e) {
        super(new Date());

        mMessage = e.getMessage();
        mType = TYPE_JAVA_CAUGHT;

        if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
            StackTraceElement trace = e.getStackTrace()[0];
            mSource = trace.getFileName() + " " + trace.getClassName() + " " +
                trace.getMethodName() + " " + trace.getLineNumber();
            mLineNumber = trace.getLineNumber();
            mStackTrace = Arrays.toString(e.getStackTrace());
        }

        DebugLog.e(TAG, "New TrackedError", e);
    }

    /**
     * timestamp is in milliseconds, unlike TrackedEvent's seconds. org.json removes a key when put
     * is given null, so null fields are left out.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp", getDate().getTime());
        json.put("message", mMessage);
        json.put("type", mType);
        json.put("source", mSource);
        json.put("lineNumber", mLineNumber);
        json.put("columnNumber", mColumnNumber);
        json.put("stackTrace", mStackTrace);
        return json;
    }

    @Override
    TrackedItemManager getTrackedItemManager() {
        return TrackedErrorsManager.getInstance();
    }

    public String getMessage() {
        return mMessage;
    }

    public String getStackTrace() {
        return mStackTrace;
    }
}
