/*
 * Holds the fields of one parsed native ad and fetches its two images on demand. getIconFromURL
 * and getMainFromURL each hand their URL to Utils.getBitmapFromURL and post the outcome through a
 * Handler on the context's main looper, so NativeListener callbacks run on the main thread. The
 * fetched bitmap goes only to the listener; the icon and main fields change only through setIcon
 * and setMain.
 */
package com.bravotra.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.List;

/**
 * A plain holder filled by BravoTraJsonParser. The icon and main bitmaps are not downloaded with it;
 * callers fetch them with getIconFromURL and getMainFromURL.
 */
public class BravoTraNativeObject {

    private String icon_url;
    /**
     * Width and height values are stored as the feed gives them, with no range checks.
     */
    private int icon_width;
    private int icon_height;
    private String main_url;
    private int main_width;
    private int main_height;
    private String text_headline;
    private String text_description;
    private String text_cta;
    private String text_rating;
    private String text_advertiser;
    private String click_url;
    private Bitmap icon;
    private Bitmap main;

    /**
     * Holds the list reference passed to setTrackerList; the parser passes a fresh list in feed
     * order.
     */
    private List<Tracker> trackerList;

    /**
     * Lets the anonymous callbacks below pass this ad object to onNativeError, where a bare this
     * would mean the Runnable.
     */
    BravoTraNativeObject self = this;


    public String getIcon_url() {
        return icon_url;
    }

    public int getIcon_width() {
        return icon_width;
    }

    public int getIcon_height() {
        return icon_height;
    }

    public String getMain_url() {
        return main_url;
    }

    public int getMain_width() {
        return main_width;
    }

    public int getMain_height() {
        return main_height;
    }

    public String getText_headline() {
        return text_headline;
    }

    public String getText_description() {
        return text_description;
    }

    public String getText_cta() {
        return text_cta;
    }

    public String getText_rating() {
        return text_rating;
    }

    public String getText_advertiser() {
        return text_advertiser;
    }

    public List<Tracker> getTrackerList() {
        return trackerList;
    }

    public String getClick_url() {
        return click_url;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Bitmap getMain() {
        return main;
    }


    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }

    public void setIcon_width(int icon_width) {
        this.icon_width = icon_width;
    }

    public void setIcon_height(int icon_height) {
        this.icon_height = icon_height;
    }

    public void setMain_url(String main_url) {
        this.main_url = main_url;
    }

    public void setMain_width(int main_width) {
        this.main_width = main_width;
    }

    public void setMain_height(int main_height) {
        this.main_height = main_height;
    }

    public void setText_headline(String text_headline) {
        this.text_headline = text_headline;
    }

    public void setText_description(String text_description) {
        this.text_description = text_description;
    }

    public void setText_cta(String text_cta) {
        this.text_cta = text_cta;
    }

    public void setText_rating(String text_rating) {
        this.text_rating = text_rating;
    }

    public void setText_advertiser(String text_advertiser) {
        this.text_advertiser = text_advertiser;
    }

    public void setTrackerList(List<Tracker> trackerList) {
        this.trackerList = trackerList;
    }

    public void setClick_url(String click_url) {
        this.click_url = click_url;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setMain(Bitmap main) {
        this.main = main;
    }

    /**
     * Creates the main-thread Handler before checking the URL, so both the download path and the
     * missing-URL path reach the listener through a post and never synchronously inside this call.
     */
    public void getIconFromURL(final Context context,final NativeListener listener){
         final Handler handler = new Handler(context.getMainLooper());
         // icon_url is checked only for null; an empty or malformed URL is still handed to the
         // download.
         if(icon_url != null){
             Utils.getBitmapFromURL(icon_url, new Utils.BitmapListener() {
                 @Override
                 public void onBitmap(final Bitmap bitmap, final Exception ex) {
                     handler.post(new Runnable() {
                         @Override
                         public void run() {
                             // A download error reports this object with the exception; otherwise
                             // the bitmap, which is not stored here, goes to onNativeIcon.
                             if(ex!=null){
                                 listener.onNativeError(self,ex);
                             }else{
                                 listener.onNativeIcon(bitmap);
                             }
                         }
                     });
                 }
             });
         }else{
             // With no icon URL nothing is downloaded, and the error is reported with a null ad
             // object rather than self.
             handler.post(new Runnable() { @Override public void run() { listener.onNativeError(null,new Exception("icon url not defined")); } });
         }
    }

    /**
     * Same flow as getIconFromURL but for main_url, ending in onNativeMain on success.
     */
    public void getMainFromURL(final Context context,final NativeListener listener){
        final Handler handler = new Handler(context.getMainLooper());
        if(main_url != null){
            Utils.getBitmapFromURL(main_url, new Utils.BitmapListener() {
                @Override
                public void onBitmap(final Bitmap bitmap, final Exception ex) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(ex!=null){
                                listener.onNativeError(self,ex);
                            }else{
                                listener.onNativeMain(bitmap);
                            }
                        }
                    });
                }
            });
        }else{
            // A missing main URL is reported with a null ad object, posted like the download
            // outcome.
            handler.post(new Runnable() { @Override public void run() { listener.onNativeError(null,new Exception("icon url is not defined")); } });
        }
    }

}
