/*
 * Stand-in for the Facebook SDK's Session (sign-in service, not reachable here). A login through the
 * stand-in LoginButton opens the active session for a local stand-in user with a fresh token, kept per
 * user id in system property "facebook.token.<id>" for the local server; nothing reaches the real service.
 */
package com.facebook;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** The local stand-in user every login signs in (its profile as the service gives it). */
    private static final String STAND_IN_USER = "{\"id\":\"100000000000001\",\"name\":\"Sam Local\","
            + "\"email\":\"sam.local@example.com\",\"gender\":\"female\",\"birthday\":\"04/15/1990\"}";

    private static Session sActiveSession;

    private final List<StatusCallback> mCallbacks = new ArrayList<>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;
    private List<String> mPermissions = Collections.emptyList();

    public static Session getActiveSession() {
        return sActiveSession;
    }

    /** The active session, made when there is none yet. */
    static Session activeSession() {
        // No token is cached outside the process, so each new process starts with a session in
        // CREATED; the SDK restores a cached token into the new session.
        if (sActiveSession == null) {
            sActiveSession = new Session();
        }
        return sActiveSession;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        mPermissions = Collections.emptyList();
        setState(SessionState.CLOSED);
    }

    /**
     * The stand-in login (LoginButton): signs the stand-in user in on the active session with a fresh
     * token and the read permissions asked, as the login screen grants them.
     */
    public static Session openActiveSession(List<String> readPermissions) {
        Session session = activeSession();
        session.mAccessToken = "standin-" + UUID.randomUUID();
        session.mPermissions = readPermissions;
        // The token issued to this user id, where the local server's sign-in check reads it.
        System.setProperty("facebook.token." + session.getUser().getId(), session.mAccessToken);
        session.setState(SessionState.OPENED);
        return session;
    }

    /** The signed-in user's profile; the e-mail only when it was granted. */
    GraphUser getUser() {
        try {
            JSONObject user = new JSONObject(STAND_IN_USER);
            if (!mPermissions.contains("email")) {
                user.remove("email");
            }
            return new GraphUser(user);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void addCallback(StatusCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    private void setState(SessionState state) {
        mState = state;
        for (StatusCallback callback : new ArrayList<>(mCallbacks)) {
            callback.call(this, state, null);
        }
    }
}
