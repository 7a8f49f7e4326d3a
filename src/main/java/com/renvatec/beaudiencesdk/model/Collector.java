package com.renvatec.beaudiencesdk.model;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvatec.beaudiencesdk.BeAudienceImpl;
import com.renvatec.beaudiencesdk.utils.Utils;

public class Collector extends Service {

    public static final int ALARM_TRACK_REQUEST_CODE = 111;
    public static final String REQUEST_CODE_KEY = "requestCode";


    @Override
    public IBinder onBind(Intent intent) { return null; }


    //first of all, check if we need to acquire data through anonymous coverage analytics request
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs before the version and opt-out checks, so the counter advances even when
        // collection is refused.
        new BeAnalytics().pingCoverageAfterXAcquisition(this);

        //then check whether data collection is allowed on this device
        if (!Utils.isAndroidVersionSupported(BeAudienceImpl.getBeAudienceConfiguration(this).getAmvs()) || Utils.isOptedOut(this)) {
            // Not sticky, so the system will not recreate the service where collection is refused.
            return START_NOT_STICKY;
        }
        BeAudienceImpl.log("Collector -> Start new acquisition...");
        new CollectorRequest().collect(getApplicationContext());

        return START_STICKY;
    }
}
