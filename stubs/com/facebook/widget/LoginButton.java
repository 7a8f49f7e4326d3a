/*
 * Stand-in for the Facebook SDK's LoginButton (sign-in service, not reachable here): a tap opens the
 * active stand-in Session for the local stand-in user with the read permissions set.
 */
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {

    private List<String> mReadPermissions = Collections.emptyList();

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap signs in again with a fresh token, while the SDK's button logs out
                // when the session is already open.
                Session.openActiveSession(mReadPermissions);
            }
        });
    }

    /** The stand-in login has no login screen, so no result is routed to the fragment. */
    public void setFragment(Fragment fragment) {
    }

    public void setReadPermissions(String... permissions) {
        mReadPermissions = Arrays.asList(permissions);
    }
}
