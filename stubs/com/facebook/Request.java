/*
 * Stand-in for the Facebook SDK's Graph Request (sign-in service, not reachable here): the "me"
 * request answers with the stand-in user signed in on the session.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /** Answers later on the main thread: the user while the session is open, else no user. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean open = mSession != null && mSession.isOpened();
                // A closed session gives no user and an empty Response with no error in it, unlike
                // the SDK, whose Response carries the error.
                mCallback.onCompleted(open ? mSession.getUser() : null, new Response());
            }
        });
    }
}
