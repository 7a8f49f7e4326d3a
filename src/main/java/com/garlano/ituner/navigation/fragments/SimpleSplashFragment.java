/*
 * Shows a fixed splash layout; it has no behavior of its own.
 */
package com.garlano.ituner.navigation.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.itunerlib.R;

public class SimpleSplashFragment extends Fragment {

    /**
     * The layout is inflated without attaching it to the container, because the fragment manager
     * adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_splash_simple_fragment, container, false);
    }
}
