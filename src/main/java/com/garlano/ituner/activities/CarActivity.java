package com.garlano.ituner.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.data.objects.RadioObject;
import com.garlano.ituner.data.objects.UserSelectedEntitiesObject;
import com.garlano.ituner.navigation.car.CarPlayerFragment;
import com.garlano.ituner.navigation.car.CarPlaylistManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The screen shown while a car head unit is connected: the car player, stepping through the
 * favourite radios and then the top radios of the default country. When the head unit disconnects
 * it returns to the main screen.
 */
public class CarActivity extends AppCompatActivity implements MySpinServerSDK.ConnectionStateListener {

    private Utils.ServiceToken mServiceToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car);

        mServiceToken = Utils.bindToService(this);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.car_container, new CarPlayerFragment()).commit();
        }

        try {
            MySpinServerSDK.sharedInstance().registerApplication(getApplication());
        } catch (MySpinException e) {
            Log.e("MySpin", e.getMessage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        List<RadioObject> radios = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        List<UserSelectedEntitiesObject> favorites = UserSelectedEntitiesObject.getAll(UserSelectedEntitiesObject.SUBTYPE_FAVORITE, new int[] { UserSelectedEntitiesObject.TYPE_RADIO });
        if (favorites != null) {
            for (UserSelectedEntitiesObject favorite : favorites) {
                RadioObject radio = RadioObject.get(favorite.mId);
                if (radio != null && ids.add(radio.mId)) {
                    radios.add(radio);
                }
            }
        }
        List<RadioObject> topRadios = RadioObject.getTopRadiosForCountry(Preferences.getDefaultCountry(), 10L);
        if (topRadios != null) {
            for (RadioObject radio : topRadios) {
                if (radio != null && ids.add(radio.mId)) {
                    radios.add(radio);
                }
            }
        }
        CarPlaylistManager.getInstance().setPlaylist(radios);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unbindFromService(mServiceToken);
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        if (!connected) {
            startActivity(new Intent(this, MyApplication.getInstance().isTablet() ? TabletMainActivity.class : DrawerMainActivity.class));
            finish();
        }
    }
}
