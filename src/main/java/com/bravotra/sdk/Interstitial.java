/*
 * Shows a full-screen ad over the current Activity's content view. The ad is either a Banner sized
 * for the orientation at construction or, when the Banner reports custom events, the first
 * third-party CustomEventInterstitial that loads. Banner and custom-event callbacks are posted
 * through a main-looper Handler to the InterstitialListener, passing this object. The ready and
 * shown flags gate show, and readyCustomInterstital decides which of the two is shown. Callers set
 * a listener and inventory hash, call load, wait for onInterstitialLoaded, then call show; closing
 * or finishing the Banner removes it and allows another show.
 */
package com.bravotra.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.sdk.customevents.CustomEvent;
import com.bravotra.sdk.customevents.CustomEventInterstitial;
import com.bravotra.sdk.customevents.CustomEventInterstitialListener;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Interstitial {

    /**
     * Internal log sink: a message goes to the debug log, and when an exception is given its
     * message is logged instead.
     */
    private interface InternalListener{
        void onActivity(String message, Exception exception);
    }
    /**
     * Must be an Activity: the constructor casts it to reach the window and to set orientation.
     */
    Context context =null;
    Banner ad;
    Handler handler;
    ViewGroup rootView = null;
    InterstitialListener listener = null;
    /**
     * Non-null once a custom event has loaded; show then delegates to it instead of adding the
     * Banner.
     */
    CustomEventInterstitial readyCustomInterstital = null;
    InternalListener internalListener = new InternalListener() {
        @Override
        public void onActivity(String message, Exception exception) {
            if(exception!=null){
                Log.d("BravoTraInterstitial","error: " + exception.getMessage());
                return;
            }
            Log.d("BravoTraInterstitial","message: " + message);
        }
    };


    public Banner getAd() {
        return ad;
    }

    /**
     * Set true by either a Banner load or a custom-event load; show refuses while it is false.
     */
    boolean ready=false;
    /**
     * True while the Banner is attached to rootView; cleared when it closes or finishes, so a
     * second show is refused in the meantime.
     */
    boolean shown=false;
    Interstitial self;
    /**
     * Queue of parsed custom events; the head is the event being tried, and a head that loads or
     * fails is removed.
     */
    LinkedList<CustomEvent> customEvents = new LinkedList<>();


    /**
     * Builds the class "com.bravotra.sdk.customevents." + className + "Interstitial", which needs a
     * public no-argument constructor. A failed lookup or instantiation is posted through the same
     * listener, so the next event in line is tried.
     */
    private void handleCustomEvent(CustomEvent customEvent, CustomEventInterstitialListener ls) {
        internalListener.onActivity("handle custom event",null);

        // networkId comes from the JSON parameter field and is passed to loadInterstitial as its
        // parameter argument.
        String className = customEvent.className;
        String parameter = customEvent.networkId;

        // For example className Foo resolves to com.bravotra.sdk.customevents.FooInterstitial.
        className += "Interstitial";
        CustomEventInterstitial event = null;
        try {
            Class<?> myClass = Class.forName("com.bravotra.sdk.customevents." + className);
            Constructor<?> constructor = myClass.getConstructor();
            event = (CustomEventInterstitial) constructor.newInstance();

        } catch (Exception ex) {
            final Exception fex=ex;
            final CustomEventInterstitialListener finLs = ls;
            // The failure is posted rather than called directly, so the queue advance in
            // ls.onInterstitialFailed runs on the main thread after this method returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finLs.onInterstitialFailed(null,fex);
                }
            });
            return;
        }

        // No extra parameters are passed; the map stays empty.
        Map<String, String> params = new HashMap<String, String>();

        // The network reports back through ls, which either records the winner or moves on to the
        // next queued event.
        event.loadInterstitial(context, ls, parameter,params);
    }

    /**
     * Clears any earlier custom-event result before parsing. Every entry needs "class",
     * "parameter" and "pixel". One bad entry stops the whole list, and that error is posted to the
     * listener as a failure.
     */
    private void handleCustomEvents(JSONArray eventArray) {
        internalListener.onActivity("handle custom events",null);
        // Reset before parsing so the load guard in ls accepts the first load from this new list,
        // and events from an earlier list are dropped.
        readyCustomInterstital =null;
        customEvents.clear();

        // Entries are queued in array order, which is the order they are tried.
        for(int i=0; i< eventArray.length();i++){
            CustomEvent temp = new CustomEvent();
            try {
                JSONObject object = eventArray.getJSONObject(i);
                temp.className = object.getString("class");
                temp.networkId = object.getString("parameter");
                temp.pixel = object.getString("pixel");
               customEvents.add(temp);
            } catch (JSONException e) {
                internalListener.onActivity(null,new Exception("Custom event parsing error"));
                // Entries parsed before the bad one stay queued, but none is tried because the
                // method returns here.
                handler.post(new Runnable() { @Override public void run() { listener.onInterstitialFailed(self, new Exception("Custom event parsing error")); } });
                return;
            }
        }

        // One FirePixel instance, shared by the listener, fires the pixel of whichever event
        // loads.
        final FirePixel fire = new FirePixel();

        final CustomEventInterstitialListener ls = new CustomEventInterstitialListener() {
            @Override
            public void onInterstitialLoaded(CustomEventInterstitial interstial) {
                // Only the first load counts; later loads are ignored while a custom interstitial
                // is held.
                if(readyCustomInterstital!=null) {
                    return;
                }
                readyCustomInterstital = interstial;
                ready=true;
                // The head is the event that just loaded, so its pixel is fired and then it leaves
                // the queue.
                fire.execute(customEvents.getFirst().pixel);
                customEvents.removeFirst();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInterstitialLoaded(self);
                    }
                });

            }

            @Override
            public void onInterstitialFailed(CustomEventInterstitial interstial, final Exception ex) {

                // Drops the failed head. With queue [A, B], A failing leaves [B] and B is tried; B
                // failing leaves [] and B's exception goes to the listener.
                customEvents.removeFirst();

                // try the next custom event in line, report failure only when none are left
                if( customEvents.size() >0) {
                    handleCustomEvent(customEvents.getFirst(), this);
                }else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInterstitialFailed(self, ex);
                        }
                    });
                }
            }

            // Finished, closed, clicked and shown from the network are relayed as they are on the
            // main thread; shown and rootView are not touched on this path.
            @Override
            public void onInterstitialFinished() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInterstitialFinished();
                    }
                });
            }

            @Override
            public void onInterstitialClosed(CustomEventInterstitial interstitial) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInterstitialClosed(self);
                    }
                });
            }

            @Override
            public void onInterstitialClicked(CustomEventInterstitial interstitial) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInterstitialClicked(self);
                    }
                });
            }

            @Override
            public void onInterstitialShown(CustomEventInterstitial interstitial) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInterstitialShown(self);
                    }
                });
            }
        };
        handleCustomEvent(customEvents.getFirst(),ls);
    }

    public Interstitial(Context context) {
        this.context = context;

        handler = new Handler(context.getMainLooper());
        // rootView is the Activity's content frame, where show adds the Banner.
        rootView = (ViewGroup) (((Activity) context).getWindow().getDecorView().findViewById((android.R.id.content)));
        self = this;
        // Locks the Activity to the orientation it has now so the fixed Banner size stays right:
        // portrait gets 320x480, landscape 480x320.
        int orientation = context.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ad = new Banner(context,320,480);
        }
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ad = new Banner(context,480,320);
        }
        ad.setSkip(true);
        // Fills the parent on a black background so the Banner covers the whole content area when
        // added.
        ad.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ad.setBackgroundColor(Color.BLACK);
        // Every Banner callback except onCustomEvent does nothing when no listener is set; ready
        // is still updated on load.
        ad.setListener(new BannerListener() {
            @Override
            public void onBannerClosed(View adSpace) {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            internalListener.onActivity("on interstitial closed", null);
                            // Removing the view and clearing shown on the main thread lets show
                            // add the Banner again later.
                            rootView.removeView(ad);
                            shown = false;
                            listener.onInterstitialClosed(self);
                        }
                    });
                }
            }

            @Override
            public void onBannerLoaded(View adSpace) {
                ready = true;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            internalListener.onActivity("on interstitial loaded",null);
                            listener.onInterstitialLoaded(self);
                        }
                    });
                }
            }

            @Override
            public void onBannerFinished(View adSpace) {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            rootView.removeView(ad);
                            shown=false;
                            internalListener.onActivity("on interstitial finished",null);
                            listener.onInterstitialFinished();
                        }
                    });
                }
            }

            @Override
            public void onBannerError(View adSpace, Exception ex) {
                // Banner errors are relayed unchanged; ready and shown keep their values.
                final Exception fex = ex;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInterstitialFailed(self,fex);
                        }
                    });
                }
            }

            @Override
            public boolean onCustomEvent(JSONArray adSpace) {
                internalListener.onActivity("on custom events",null);
                // Custom events replace the Banner path: the queue is rebuilt and its first entry
                // tried, and the return value is always true.
                handleCustomEvents(adSpace);
                return true;
            }

            @Override
            public void onBannerClicked(View adSpace) {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            internalListener.onActivity("on interstitial clicked",null);
                            listener.onInterstitialClicked(self);
                        }
                    });
                }
            }
        });
    }

    public boolean isReady(){
        return ready;
    }

    String invh=null;

    /**
     * Checks run in order: without a listener only a log line is written, without an inventory
     * hash the failure is posted to the listener, and only then does the Banner load.
     */
    public void load() {
        internalListener.onActivity("load interstitial",null);
        if(listener == null)  {
            internalListener.onActivity(null,new Exception("no listener defined"));
            return;
        }
        if(invh == null){
            handler.post(new Runnable() { @Override public void run() {listener.onInterstitialFailed(self,new Exception("please set inventory hash"));
            }
            });
            return;
        }
        ad.load();
    }

    public void onDestroy() {
        internalListener.onActivity("onDestroy",null);
        if(ad!=null){
            ad.onDestroy();
            ad.setListener(null);
        }
    }

    public void onPause() {
        ad.onPause();
    }

    public void onResume() {
        ad.onResume();
    }

    public void setDemo_age(String demo_age) {
       if(ad!=null) ad.setDemo_age(demo_age);
    }

    public void setDemo_gender(String demo_gender) {
        if(ad!=null) ad.setDemo_gender(demo_gender);
    }

    public void setDemo_keywords(String demo_keywords) {
        if(ad!=null) ad.setDemo_keywords(demo_keywords);
    }

    public void setInventoryHash(String inventoryHash) {
        // invh is stored first because load checks it, not the Banner's copy.
        invh = inventoryHash;
        if(ad!=null){
            ad.setInventoryHash(inventoryHash);
        }else{
            internalListener.onActivity(null,new Exception("ad not defined"));
        }
    }

    public void setLatitude(String latitude) { if(ad!=null) ad.setLatitude(latitude);}

    public void setListener(InterstitialListener listener) { this.listener = listener; }

    public void setLongitude(String longitude) {
        if(ad!=null) ad.setLongitude(longitude);
    }

    /**
     * The not-ready and already-shown failures call the listener directly on the caller's thread,
     * unlike the posted callbacks elsewhere.
     */
    public void show() {
        internalListener.onActivity("show banner",null);
        if(!ready){
            internalListener.onActivity(null,new Exception("interstitial not ready"));
            listener.onInterstitialFailed(this,new Exception("interstitial not ready"));
            return;
        }
        if(shown == true){
            internalListener.onActivity(null,new Exception("interstitial already shown"));
            listener.onInterstitialFailed(this,new Exception("interstitial already shown"));
            return;
        }

        // A loaded custom event takes priority over the Banner; shown is not set on this path, and
        // the network's callbacks report the showing.
        if(readyCustomInterstital !=null){
            internalListener.onActivity(null,new Exception("custom event interstitial"));
            readyCustomInterstital.showInterstitial();
            return;
        }
        // Adds the Banner over the Activity's content; it stays there until the Banner closes or
        // finishes.
        rootView.addView(ad);
        shown =true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialShown(self);
            }
        });
    }
}
