/*
 * Assembles the query URL for a native-ad request. The constructor fixes the request type and
 * response options. It reads the Android ID, the IMEI with a fallback and the last GPS position,
 * then starts an advertising-ID lookup whose outcome reaches the listener through onAndAdvId or
 * onErrorToNativeListener. build takes the advertising ID as its argument, joins it with the
 * stored fields into one URL and hands that to onRequestReady, so all device values date from
 * construction.
 */
package com.bravotra.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BuildNativeRequest {

    Context context;
    MyAdvertisingIdClient andAdvIdClient;
    Native.InternalListener listener;
    /**
     * Sent as the "s" query parameter; the constructor's invh argument replaces this empty
     * default.
     */
    String invh = "";

    private String r_type = "";

    private String r_resp = "";

    private String n_img = "";

    private String n_txt = "";

    private String n_type = "";

    private String impressionCount = "";

    private String placement = "";

    private String o_androidimei = "";

    private String o_andadvid = "";

    private String version = "";

    private String longitude = "";

    private String latitude = "";

    private String height = "";

    private String demo_gender = "";

    private String demo_keywords = "";

    private String demo_age = "";

    private String u_wv = "";

    private String u_br = "";

    private String s_subid = "";

    private String sub_name = "";

    private String sub_domain = "";

    private String sub_storeurl = "";

    private String sub_bundle_id = "";

    private String r_floor = "";

    /**
     * The only parameter with a non-empty default that the constructor leaves untouched, so every
     * request carries c_customevents=1.
     */
    private String c_customevents = "1";

    private String request = "";

    private String rt = "";

    private String o_androidid;

    private String protocol = "https";

    private boolean secure;

    private String encodedUrl;

    public BuildNativeRequest(Context context, String invh, String url, Native.InternalListener listener, boolean secure) {
        this.context = context;
        this.invh = invh;
        this.listener = listener;
        this.secure = secure;
        if(secure) protocol = "https";
        rt = "android_app";

        r_type = "native";

        r_resp = "json";

        n_img = "icon";

        n_txt = "headline";

        n_type = "app";

        try {
            encodedUrl = URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // utf-8 is always supported
        }

        placement = "";

        o_androidid = "";

        o_androidimei = "";
        // All lookups below share one try, so a failure keeps whatever was already assigned: if
        // getDeviceId throws, for example without phone-state permission, o_androidid is already
        // set but o_androidimei stays "".
        try {
            o_androidid = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            TelephonyManager mTelephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
            String imeiStr = null;
            if(mTelephonyManager != null) imeiStr = mTelephonyManager.getDeviceId();

            // When the device ID is null or empty, the Android ID is sent in its place, so both
            // identifier parameters can carry the same value.
            if(imeiStr == null) {
                o_androidimei = android.provider.Settings.Secure.getString(this.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }else if(imeiStr.length() == 0){
                o_androidimei = android.provider.Settings.Secure.getString(this.context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }else
            o_androidimei = imeiStr;
        } catch(Exception e) {
            Log.d("TelephonyManager", "the error: "+e.getMessage());
        }

        version = "3.0";

        longitude = "";

        latitude = "";

        // With no stored GPS fix getLastKnownLocation returns null, the next call throws, and both
        // coordinates stay "" but are still sent as empty parameters.
        try{
            LocationManager locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
            Location lastKnownLocation = locationManager.getLastKnownLocation("gps");
            // These locals shadow the fields, hence the this. prefix when storing their text
            // forms.
            double longitude = lastKnownLocation.getLongitude();
            double latitude = lastKnownLocation.getLatitude();
            this.longitude = String.valueOf(longitude);
            this.latitude = String.valueOf(latitude);
        } catch(Exception e) {
            Log.d("LocationManager", "the error: "+e.getMessage());
        }

        height = "";

        demo_gender = "";

        demo_keywords = "";

        demo_age = "";

        u_wv = "";

        u_br = "";

        s_subid = "";

        sub_name = "";

        sub_domain = "";

        sub_storeurl = "";

        sub_bundle_id = "";

        r_floor = "";
        andAdvIdClient = new MyAdvertisingIdClient(context, new AndAdvIdListener() {
            @Override
            public void onIdReady(String andAdvId, Exception e) {
                // An error is passed with a null first argument; a success forwards the ID with a
                // null second argument.
                if(e != null)
                    listener.onErrorToNativeListener(null, e);
                else
                    listener.onAndAdvId(andAdvId, null);
            }
        });
        // The lookup is started from the constructor, and its result reaches the caller only
        // through the callback above, not through any field here.
        andAdvIdClient.execute();
    }

    /**
     * Each appendQueryParameter percent-encodes its value, and empty fields still produce a
     * "name=" pair, so the URL always carries every key in this fixed order; with no GPS fix, for
     * example, it holds "longitude=&latitude=".
     */
    public void build(String andAdvId) {
        // The server is a setting of the run (system property "bravotra.server"), by default the SDK's host.
        request = Uri.parse(System.getProperty("bravotra.server", protocol + "://my.bravotra.com")).buildUpon()
                .appendPath("request.php")
                .appendQueryParameter("rt", rt)
                .appendQueryParameter("o_andadvid", andAdvId)
                .appendQueryParameter("r_type", r_type)
                .appendQueryParameter("r_resp", r_resp)
                .appendQueryParameter("n_img", n_img)
                .appendQueryParameter("n_txt", n_txt)
                .appendQueryParameter("n_type", n_type)
                .appendQueryParameter("s", invh)
                .appendQueryParameter("u", encodedUrl)
                .appendQueryParameter("p", placement)
                .appendQueryParameter("o_androidid", o_androidid)
                .appendQueryParameter("o_androidimei", o_androidimei)
                .appendQueryParameter("v", version)
                .appendQueryParameter("longitude", longitude)
                .appendQueryParameter("latitude", latitude)
                .appendQueryParameter("h", height)
                .appendQueryParameter("demo_gender", demo_gender)
                .appendQueryParameter("demo_keywords", demo_keywords)
                .appendQueryParameter("demo_age", demo_age)
                .appendQueryParameter("u_wv", u_wv)
                .appendQueryParameter("u_br", u_br)
                .appendQueryParameter("s_subid", s_subid)
                .appendQueryParameter("sub_name", sub_name)
                .appendQueryParameter("sub_domain", sub_domain)
                .appendQueryParameter("sub_storeurl", sub_storeurl)
                .appendQueryParameter("sub_bundle_id", sub_bundle_id)
                .appendQueryParameter("c_customevents", c_customevents)
                .appendQueryParameter("r_floor", r_floor)
                .build().toString();
        // The URL is delivered through the listener rather than returned, with null as the second
        // argument, as onAndAdvId gets on success.
        listener.onRequestReady(request, null);
    }
}
