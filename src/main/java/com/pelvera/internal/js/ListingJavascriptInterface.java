/*
 * Connects a page running in a WebView to native Android features. Page script calls callSdk with
 * a handler name, a JSON argument string and the name of a global JavaScript function, and
 * reflection routes the call to a private handler with the signature (JSONObject, String). Each
 * handler reads its fields from the payload, starts intents or writes data through the attached
 * activity, and answers through performCallback, which evaluates name(result, error) on the
 * WebView's thread. Handlers that wait for an activity result store a one-shot callback under a
 * request code, which runs only when the host passes results to handleActivityResult; setActivity
 * must be called before any handler that touches the activity.
 */
package com.pelvera.internal.js;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pelvera.internal.CapabilitiesManager;
import com.pelvera.internal.ListingActivity;
import com.pelvera.internal.utilities.DebugLog;
import com.pelvera.internal.utilities.IntentHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ListingJavascriptInterface {

    /**
     * Plain int codes grouped in a holder class; whatever exchanges these numbers depends on their
     * exact values, so existing ones should not be renumbered.
     */
    public static final class ContactDupeHandling {
        public static final int REPORT = 0;
        public static final int OVERWRITE = 1;
        public static final int NEW = 2;
    }

    /**
     * Result codes kept as ints; UNKNOWN is 0, so a default-initialized int reads as unknown.
     */
    public static final class PassbookResult {
        public static final int UNKNOWN = 0;
        public static final int ADDED = 1;
        public static final int CANCELLED = 2;
        public static final int DUPLICATE = 3;
    }

    /**
     * Tag for the DebugLog lines written by track and reportError.
     */
    private static final String TAG = "PopJavascriptInterface";
    /**
     * These strings are returned to the page by getNativeNetworks, and nativePost compares the
     * page's site value against them to choose how the post text is built.
     */
    private static final String SOCIAL_SITE_FACEBOOK = "facebook";
    private static final String SOCIAL_SITE_TWITTER = "twitter";

    /**
     * Request codes serve both as startActivityForResult codes and as keys in
     * mActivityResultCallbacks. They must differ from each other and from
     * ImageCaptureUtilities.REQUEST_IMAGE_CAPTURE, or one flow's result would run another flow's
     * callback.
     */
    private static final int REQUEST_CONTACTS = 45;
    private static final int REQUEST_SCREENSHOT_DOCUMENT_CREATE = 43;

    /**
     * reportError chooses between these two using the payload's caught flag.
     */
    private static final String ERROR_TYPE_JS_CAUGHT = "JsCaughtError";
    private static final String ERROR_TYPE_JS_UNCAUGHT = "JsUncaughtError";

    /**
     * Receives an activity result once; it stays in mActivityResultCallbacks until
     * handleActivityResult removes and runs it.
     */
    private interface ActivityResultCallback {
        public void callback(int resultCode, Intent data);
    }

    /**
     * Host-supplied sink. The Exception overload reports native failures such as reflection or
     * JSON errors, and the detailed overload carries errors that page script reports through
     * reportError.
     */
    public interface EventLogger {
        public void log(String eventString, JSONObject data);

        public void error(Exception exception);

        public void error(String message,
                          String type,
                          String fileName,
                          Integer lineNumber,
                          Integer columnNumber,
                          String stackTrace,
                          Date timestamp);
    }

    /**
     * Target of every performCallback post, and the view whose pixels screenshot captures.
     */
    private WebView mWebView;
    /**
     * Null until setActivity runs; most handlers dereference it without checking.
     */
    private ListingActivity mActivity;
    private EventLogger mLogger;
    /**
     * Absolute paths of photos captured successfully by takePhoto; cleanUpFiles deletes every file
     * listed here.
     */
    private List<String> mCapturedPhotos;
    /**
     * Concurrent because bridge calls register callbacks on the WebView's background thread while
     * results arrive on the main thread. Each request code holds only one pending callback, so a
     * second registration under the same code replaces the first, and the earlier caller's
     * callback never runs.
     */
    private Map<Integer, ActivityResultCallback> mActivityResultCallbacks;

    /**
     * Leaves mActivity unset; the host must call setActivity before the page invokes any handler
     * that needs it.
     */
    public ListingJavascriptInterface(WebView webView, EventLogger logger) {
        mWebView = webView;
        mLogger = logger;
        mCapturedPhotos = new ArrayList<String>();
        mActivityResultCallbacks = new ConcurrentHashMap<Integer, ActivityResultCallback>();
    }

    /**
     * Builds a javascript: URL that calls the page function by name. The result goes in as raw
     * JSON object text, which is also a valid JavaScript literal, and the error goes in as a
     * quoted string; either becomes the literal null when absent. No call is made when the page
     * passed no name.
     */
    private void performCallback(String callbackName, JSONObject result, String error) {

        if (callbackName == null || callbackName.equals("undefined")) {
            return;
        }

        String jsCbArgument1 = result != null
                ? result.toString()
                : "null";

        // Quote the error so that its text cannot break out of the JavaScript string literal
        String jsCbArgument2 = error != null
                ? JSONObject.quote(error)
                : "null";

        // Example: name "onDone", result {"completed":true} and no error give
        // javascript:onDone({"completed":true},null).
        final String jsCallbackFnString = "javascript:" + callbackName +
                "(" + jsCbArgument1 + "," + jsCbArgument2 + ")";

        // loadUrl has to run on the WebView's thread, but handlers run on the bridge thread or
        // inside activity-result callbacks, so the call is posted rather than made directly.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(jsCallbackFnString);
            }
        });
    }

    /**
     * Request codes with no registered callback are ignored, which leaves results from unrelated
     * activities alone.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback cb = mActivityResultCallbacks.get(requestCode);
        if(cb != null) {
            // The entry is removed before the callback runs, so each registration fires at most
            // once, even if the callback starts another request under the same code.
            mActivityResultCallbacks.remove(requestCode);
            cb.callback(resultCode, data);
        }
    }

    // Called from JavaScript; dispatches to the private method named by fqn
    @JavascriptInterface
    public void callSdk(String fqn, String jsonArgument, String jsCallbackName) {

        // A missing activity is reported to the logger before dispatch goes ahead.
        if (mActivity == null) {
            mLogger.error(new RuntimeException("No valid activity attached to ListingJavascriptInterface"));
        }

        // jsonArgument must be the text of a JSON object. An array or malformed text throws
        // JSONException, which is only logged, so the page's callback never runs.
        try {
            JSONObject jsonObj = new JSONObject(jsonArgument);
            // Every handler must take exactly (JSONObject, String); a method with any other
            // signature cannot be reached from the page.
            Class[] parameterTypes = new Class[2];
            parameterTypes[0] = JSONObject.class;
            parameterTypes[1] = String.class;

            // getDeclaredMethod searches only methods declared on this class and matches fqn
            // exactly, for example "track" or "takePhoto", so a misspelled name ends in
            // NoSuchMethodException.
            Method passedMethod = this.getClass().getDeclaredMethod(fqn, parameterTypes);
            // The handlers are private, so reflective invocation needs accessibility enabled.
            passedMethod.setAccessible(true);

            // Any exception a handler throws, including runtime ones, arrives wrapped in
            // InvocationTargetException and is logged below; the page gets no callback in that
            // case.
            passedMethod.invoke(this, jsonObj, jsCallbackName);

        } catch (NoSuchMethodException ex) {
            mLogger.error(ex);
        } catch (JSONException ex) {
            mLogger.error(ex);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            mLogger.error(ex);
        }
    }


    /**
     * Ignores the payload and the callback name and hands control to the activity's close.
     */
    private void close(JSONObject payload, String callbackId) {
        mActivity.close();
    }

    /**
     * A missing eventString arrives as an empty string, and missing data arrives as null, since
     * optString and optJSONObject do not throw. The callback reports success with no result.
     */
    private void track(JSONObject payload, String callbackId) {

        String eventString = payload.optString("eventString");
        JSONObject properties = payload.optJSONObject("data");

        DebugLog.i(TAG, "Track Event: " + payload);
        mLogger.log(eventString, properties);

        performCallback(callbackId, null, null);
    }

    /**
     * Lets the user pick a save location in the system document picker, then renders the WebView
     * to a PNG at that location once the picker returns. fileName is only a suggested title and is
     * skipped when empty.
     */
    private void screenshot(final JSONObject payload, final String callbackId) {
        String fileName = payload.optString("fileName");

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/png");

        if (! fileName.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
        }

        // The callback is registered before the picker starts, so the result can never arrive
        // ahead of its handler.
        mActivityResultCallbacks.put(REQUEST_SCREENSHOT_DOCUMENT_CREATE, new ActivityResultCallback() {
            @Override
            public void callback(int resultCode, Intent data) {
                // A cancelled picker is not an error: the page receives {"completed":false} with
                // no error text.
                boolean completed = resultCode == Activity.RESULT_OK;

                Exception ex = null;

                if(completed) {
                    // Measuring with UNSPECIFIED specs lets the WebView report its own preferred
                    // size, and the following layout applies that size, so the bitmap dimensions
                    // come from the measurement and not from the view's on-screen bounds.
                    mWebView.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    mWebView.layout(0, 0, mWebView.getMeasuredWidth(), mWebView.getMeasuredHeight());
                    mWebView.setDrawingCacheEnabled(true);
                    mWebView.buildDrawingCache();

                    // ARGB_8888 uses 4 bytes per pixel; for example, a 1080 by 5000 measured page
                    // needs 1080 × 5000 × 4 = 21,600,000 bytes.
                    Bitmap bmp = Bitmap.createBitmap(mWebView.getMeasuredWidth(), mWebView.getMeasuredHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);

                    Paint paint = new Paint();
                    int iHeight = bmp.getHeight();
                    canvas.drawBitmap(bmp, 0, iHeight, paint);
                    // Draws the laid-out WebView into the canvas, which writes into bmp.
                    mWebView.draw(canvas);

                    mWebView.setDrawingCacheEnabled(false);

                    // The picker's URI is in data.getData(), and try-with-resources closes the
                    // stream even when compress or the write fails.
                    try(OutputStream out = mActivity.getContentResolver().openOutputStream(data.getData())) {
                        // PNG is lossless, so the quality value of 50 has no effect on the output.
                        bmp.compress(Bitmap.CompressFormat.PNG, 50, out);
                    } catch (IOException ioException) {
                        ex = ioException;
                    }
                }

                JSONObject jsonResult = new JSONObject();

                try {
                    // Exactly one callback is sent: the completed flag on success, or the message
                    // of the I/O or JSON exception otherwise.
                    if(ex == null) {
                        jsonResult.put("completed", completed);
                        performCallback(callbackId, jsonResult, null);
                    }
                } catch (JSONException ex2) {
                    ex = ex2;
                }

                if(ex != null) {
                    performCallback(callbackId, null, ex.getMessage());
                }
            }
        });

        // The result comes back through handleActivityResult under
        // REQUEST_SCREENSHOT_DOCUMENT_CREATE.
        mActivity.startActivityForResult(intent, REQUEST_SCREENSHOT_DOCUMENT_CREATE);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and places no call. A missing number
     * becomes the bare "tel:" URI.
     */
    private void phoneCall(JSONObject payload, String callbackId) {
        String number = payload.optString("number");

        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        // NEW_TASK starts the dialer in its own task instead of the page's activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);

        // The callback fires as soon as the dialer launches and says nothing about whether the
        // user dialed.
        performCallback(callbackId, null, null);
    }

    /**
     * Sends a plain-text share intent aimed only at the package CapabilitiesManager names as the
     * SMS app.
     */
    private void sendTextMessage(JSONObject payload, String callbackId) {

        String message = payload.optString("message");
        if (message == null) {
            performCallback(callbackId, null, "No message provided");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        // IntentHelper narrows the generic send intent to the SMS package and returns null when it
        // cannot; in that case nothing is started.
        Intent smsIntent = IntentHelper.getIntentForPackage(mActivity, intent, CapabilitiesManager.getSmsPackageName(mActivity));

        if(smsIntent != null) {
            mActivity.startActivity(smsIntent);
        }
    }

    /**
     * Shows a chooser for plain-text sharing. Package names from the payload, or a default list
     * when none are given, are passed to IntentHelper as blacklisted, and one package is passed as
     * firstPackage.
     */
    private void share(JSONObject payload, String callbackId) {
        String message = payload.optString("message");

        if (message == null) {
            performCallback(callbackId, null, "No message provided");
            return;
        }

        List<String> blacklistedPackageNames = new ArrayList<>();

        // The defaults apply only when blacklistedPackages is absent or not an array; an empty
        // array means no packages are blacklisted.
        JSONArray packagesArray = payload.optJSONArray("blacklistedPackages");

        if (packagesArray != null) {
            // A single unreadable entry is logged and skipped, and the rest of the list is still
            // used.
            for (int i = 0; i < packagesArray.length(); i++) {
                try {
                    blacklistedPackageNames.add(packagesArray.getString(i));
                } catch (JSONException ex) {
                    mLogger.error(ex);
                }
            }
        } else {
            // defaults go here

            blacklistedPackageNames.add("android.apps.docs");
            blacklistedPackageNames.add("android.app.FileShareClient");
            blacklistedPackageNames.add("android.bluetooth");
            blacklistedPackageNames.add("com.dropbox");
            blacklistedPackageNames.add("com.samsung.android.app.memo");
        }

        // The SMS package is used as firstPackage only when the payload has no firstPackage key.
        String firstPackageName = payload.optString("firstPackage", CapabilitiesManager.getSmsPackageName(mActivity));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        // "Share via" is the chooser title; the blacklist and firstPackage are handed to
        // IntentHelper.getChooserIntent.
        Intent chooserIntent = IntentHelper.getChooserIntent(mActivity, intent,
                "Share via", blacklistedPackageNames,
                firstPackageName);
        mActivity.startActivity(chooserIntent);
    }

    /**
     * Opens the URL as an application/pkpass document. An empty or missing url is rejected with an
     * error before any intent is built.
     */
    private void passbook(JSONObject payload, String callbackId) {
        String url = payload.optString("url");

        if (url.isEmpty()) {
            performCallback(callbackId, null, "No url provided");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "application/pkpass");
        mActivity.startActivity(intent);

        try {
            JSONObject result = new JSONObject();
            // result true only records that the view intent was started; whether the user actually
            // added the pass is never reported back.
            result.put("result", true);
            performCallback(callbackId, result, null);
        } catch (JSONException e) {
            performCallback(callbackId, null, e.getMessage());
        }
    }

    /**
     * Scales a previously captured image and uploads it. imageIdentifier is the file path that
     * takePhoto returns, and both it and url must be non-empty. The callback fires once, from the
     * upload's success or failure.
     */
    private void postPhoto(JSONObject payload, final String callbackId) {

        String imageIdentifier = payload.optString("imageIdentifier");

        if (imageIdentifier.length() == 0) {
            performCallback(callbackId, null, "Invalid image identifier");
            return;
        }

        String url = payload.optString("url");

        if (url.length() == 0) {
            performCallback(callbackId, null, "Invalid url");
            return;
        }

        // Integer.MAX_VALUE means no limit on that side. For example, bounds {"width":800} leave
        // the height unlimited and cap the width at 800.
        int maxHeight = Integer.MAX_VALUE;
        int maxWidth = Integer.MAX_VALUE;

        JSONObject bounds = payload.optJSONObject("bounds");
        if ( bounds != null ) {
            maxHeight = bounds.optInt("height", Integer.MAX_VALUE);
            maxWidth = bounds.optInt("width", Integer.MAX_VALUE);

            // An explicit zero or negative dimension fails the call, and no image is read.
            if (maxHeight <= 0) {
                performCallback(callbackId, null, "Invalid Image Bounds");
                return;
            }

            if (maxWidth <= 0) {
                performCallback(callbackId, null, "Invalid Image Bounds");
                return;
            }
        }


        // The compression value goes to uploadImageToUrl unchanged and defaults to 100 when
        // absent.
        int androidCompression = payload.optInt("androidCompression", 100);


        // Scaling runs synchronously on the calling thread before the upload starts.
        Bitmap scaledImage =  ImageCaptureUtilities.imageScaledToBounds(imageIdentifier, maxWidth, maxHeight);

        ImageHttpUtilities.uploadImageToUrl(scaledImage, url, androidCompression, new ImageHttpUtilities.ImageUploadCallbacks() {
            @Override
            public void imageUploadSuccess() {
                performCallback(callbackId, null, null);
            }

            @Override
            public void imageUploadFailure(Error error) {
                performCallback(callbackId, null, error.getMessage());
            }
        });
    }


    /**
     * Returns {"sites":[...]} listing only the supported apps found on the device, for example
     * ["facebook","twitter"] when both are present, and an empty array when neither is.
     */
    private void getNativeNetworks(JSONObject payload, String callbackId) {
        JSONArray networks = new JSONArray();

        if (CapabilitiesManager.hasFacebook(mActivity)) {
            networks.put(SOCIAL_SITE_FACEBOOK);
        }

        if (CapabilitiesManager.hasTwitter(mActivity)) {
            networks.put(SOCIAL_SITE_TWITTER);
        }

        JSONObject result = new JSONObject();

        try {
            result.put("sites", networks);
        } catch (JSONException e) {
            // A failed put is only logged, and the callback still sends the result object.
            mLogger.error(e);
        }

        // The callback always reports success, even when the sites list is empty.
        performCallback(callbackId, result, null);
    }

    /**
     * Sends a post to one app through a targeted send intent. The site value is passed to
     * IntentHelper.getIntentForPackage as the package name. An image path adds a file stream, and
     * the text rule depends on which known site matched.
     */
    private void nativePost(JSONObject payload, String callbackId) {
        String site = payload.optString("site");
        if (site.length() > 0) {
            String message = payload.optString("message");
            String link = payload.optString("link");
            String imageIdentifier = payload.optString("imageIdentifier");

            Intent intent = new Intent(Intent.ACTION_SEND);

            if (imageIdentifier.length() > 0) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageIdentifier)));
            } else {
                intent.setType("text/plain");
            }

            Intent siteIntent = IntentHelper.getIntentForPackage(mActivity, intent, site);

            // When site is empty or IntentHelper finds no match, the method returns without
            // starting anything or calling back.
            if (siteIntent != null) {
                String postText = null;
                // The Facebook branch attaches only the link as text and ignores message.
                if (site.equals(SOCIAL_SITE_FACEBOOK)) {
                    if (link.length() > 0) {
                        postText = link;
                    }

                    if (postText != null) {
                        siteIntent.putExtra(Intent.EXTRA_TEXT, postText);
                    }
                } else if (site.equals(SOCIAL_SITE_TWITTER)) {
                    // For Twitter, a link L and a message M give "L - M". With only a message, the
                    // text is M; with only a link, it is L; with neither, no text extra is added.
                    if (message.length() > 0 && link.length() > 0) {
                        postText = link + " - " + message;
                    } else if (message.length() > 0) {
                        postText = message;
                    } else {
                        postText = link;
                    }

                    if (postText != null && postText.length() > 0) {
                        siteIntent.putExtra(Intent.EXTRA_TEXT, postText);
                    }
                }

                // Start activity
                siteIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // These flags start the target app in its own task and bring an existing task
                // forward in its current state.
                siteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                mActivity.startActivity(siteIntent);

                performCallback(callbackId, null, null);
            }
        }
    }

    /**
     * Shows a native dialog and reports which button was pressed. Dialogs must be built on the
     * main thread, but bridge calls arrive on a background thread, so all the work is posted to
     * the main looper.
     */
    private void alert(final JSONObject payload, final String callbackId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // getString throws when title or message is missing, which jumps to the catch
                    // below and sends the error text to the page.
                    final String title = payload.getString("title");
                    final String message = payload.getString("message");
                    final String cancel = payload.optString("cancelButton");
                    JSONArray other = payload.optJSONArray("otherButtons");

                    List<String> buttons = new ArrayList<String>();
                    boolean hasCancelButton = false;

                    // The cancel button goes first so that it takes index 0, which becomes the
                    // negative button below.
                    if (cancel.length() > 0) {
                        buttons.add(cancel);
                        hasCancelButton = true;
                    }

                    if (other != null) {
                        for (int i = 0; i < other.length(); i++) {
                            buttons.add(other.getString(i));
                        }
                    }

                    // With no buttons given, a single OK is added and counted as the cancel
                    // button, so pressing it reports cancelled true.
                    if (buttons.size() == 0) {
                        buttons.add("OK");
                        hasCancelButton = true;
                    }

                    //
                    // Build alert.
                    //
                    final boolean finalHasCancelButton = hasCancelButton;
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
                    final AlertDialog alert = alertBuilder.create();
                    alert.setTitle(title);
                    alert.setMessage(message);

                    for (int i = 0; i < buttons.size(); i++) {
                        final String button = buttons.get(i);

                        // Button position decides the dialog slot: index 0 becomes the negative
                        // button and index 1 the neutral one.
                        int type = -1;
                        switch (i) {
                            case 0:
                                type = AlertDialog.BUTTON_NEGATIVE;
                                break;
                            case 1:
                                type = AlertDialog.BUTTON_NEUTRAL;
                                break;
                        }

                        alert.setButton(type, button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Example: cancelButton "No" with otherButtons ["Yes"] gives "No"
                                // as negative, reporting cancelled true, and "Yes" as neutral,
                                // reporting false. With no cancelButton, the first other button
                                // also lands on the negative slot but reports cancelled false,
                                // because the flag is false.
                                boolean cancelled = finalHasCancelButton && (which == DialogInterface.BUTTON_NEGATIVE);

                                try {
                                    JSONObject result = new JSONObject();
                                    result.put("cancelled", cancelled);
                                    result.put("button", button);
                                    performCallback(callbackId, result, null);
                                } catch (JSONException ex) {
                                    mLogger.error(ex);
                                }
                            }
                        });
                    }

                    alert.show();
                } catch (JSONException ex) {
                    // Missing required properties.
                    performCallback(callbackId, null, "No title or message provided");
                    return;
                }
            }
        });
    }

    /**
     * Opens the system contact-insert screen filled from the payload's contact object, then
     * reports whether the user saved it. A missing or invalid contact object goes straight to an
     * error callback.
     */
    private void addToContacts(JSONObject payload, final String callbackId) {
        // Creates a new Intent to insert a contact
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        // Sets the MIME type to match the Contacts Provider
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        try {
            Contact contact = new Contact(payload.getJSONObject("contact"));

            // The display name is first and last name joined by one space, so a missing part
            // leaves a stray space.
            intent.putExtra(ContactsContract.Intents.Insert.NAME,
                    contact.getFirstName() + " " + contact.getLastName());
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY,
                    contact.getOrganizationName());

            // Phone and email rows, plus one website row and one address row, go to the insert
            // screen as a ContentValues list under Insert.DATA.
            ArrayList<ContentValues> data = new ArrayList<ContentValues>();
            data.addAll(contact.getPhonesAsContentValuesList());
            data.addAll(contact.getEmailsAsContentValuesList());
            data.add(contact.getWebsiteAsContentValues());
            data.add(contact.getAddressAsContentValues());

            // An extra row with a raw-contact account type and account name is added to the same
            // data list.
            ContentValues accountValues = new ContentValues();
            accountValues.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.pelvera");
            accountValues.put(ContactsContract.RawContacts.ACCOUNT_NAME, "xoneuser");
            data.add(accountValues);


            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
            // The contacts app reads this extra and returns to the caller after saving instead of
            // staying on the new contact, which is what lets a result code come back.
            intent.putExtra("finishActivityOnSaveCompleted", true);

            mActivityResultCallbacks.put(REQUEST_CONTACTS, new ActivityResultCallback() {
                @Override
                public void callback(int result, Intent data) {
                    // Only RESULT_OK counts as added; backing out of the editor reports added
                    // false, not an error.
                    boolean added = result == Activity.RESULT_OK;
                    JSONObject jsonResult = new JSONObject();
                    Exception ex = null;
                    try {
                        jsonResult.put("added", added);
                    } catch (JSONException ex2) {
                        ex = ex2;
                    }

                    if (ex != null) {
                        performCallback(callbackId, null, ex.toString());
                    } else {
                        performCallback(callbackId, jsonResult, null);
                    }
                }
            });

            // The result reaches the callback above through handleActivityResult under
            // REQUEST_CONTACTS.
            mActivity.startActivityForResult(intent, REQUEST_CONTACTS);
        } catch (JSONException ex) {
            performCallback(callbackId, null, ex.toString());
        }
    }

    /**
     * Writes the contact straight into the contacts provider in one batch without showing any UI,
     * which needs the contacts write permission. The raw contact has a null account type and name,
     * and every data row points back to it.
     */
    private void addToContactsInBackground(JSONObject payload, String callbackId) {
        try {
            Contact contact = new Contact(payload.getJSONObject("contact"));

            ContentResolver contentResolver = mActivity.getContentResolver();

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // Read while the list is still empty, so it is 0, the index of the raw-contact insert;
            // withValueBackReference then gives each data row the ID that the first operation
            // generates.
            int rawContactId = operations.size();
            operations.add(
                    ContentProviderOperation
                            .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build());

            // name
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getFirstName() + " " + contact.getLastName())
                    .build());

            // organization
            operations.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.getOrganizationName())
                    .build());


            // Phone numbers
            if (contact.getPhones() != null) {
                // Each phone adds one Data row holding its number and type; a null phone list adds
                // none.
                for (int i = 0; i < contact.getPhones().size(); i++) {
                    operations.add(
                            ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId)
                                    .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getPhones().get(i).getNumber())
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, contact.getPhones().get(i).getType())
                                    .build()
                    );
                }
            }


            if (contact.getEmails() != null) {
                // Each email adds one Data row holding its address and type, linked to the same
                // raw contact.
                for (int i = 0; i < contact.getEmails().size(); i++) {
                    //  Build data row for the email address
                    operations.add(ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId)
                            .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, contact.getEmails().get(i).getEmailAddress())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, contact.getEmails().get(i).getType())
                            .build());
                }
            }


            // The batch runs synchronously on the calling thread, which is the bridge thread
            // rather than the main thread.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);

            JSONObject result = new JSONObject();
            result.put("added", true);

            performCallback(callbackId, result, null);

        } catch (JSONException | RemoteException | OperationApplicationException e) {
            // JSON, remote and batch-apply failures are all logged and also sent to the page as
            // the error message.
            mLogger.error(e);
            performCallback(callbackId, null, e.getMessage());
        }
    }

    /**
     * Creates an image file, launches the camera into it, and on success returns the file path
     * and, if asked, a base64 preview. Missing previewBounds or missing dimensions leave both at
     * 0, which means no preview.
     */
    private void takePhoto(JSONObject payload, final String callbackId) {

        int previewMaxHeight = 0;
        int previewMaxWidth = 0;

        JSONObject bounds = payload.optJSONObject("previewBounds");
        if ( bounds != null ) {
            previewMaxHeight = bounds.optInt("height");
            previewMaxWidth = bounds.optInt("width");
        }

        try {
            // The file exists before the camera starts; if it cannot be created, the camera is
            // never launched and the page receives the IOException message.
            final File imageFile = ImageCaptureUtilities.createImageFile(mActivity);
            final int currentBoundsHeight = previewMaxHeight;
            final int currentBoundsWidth = previewMaxWidth;

            // Registered before captureImage starts, so the result cannot arrive without its
            // handler.
            mActivityResultCallbacks.put(ImageCaptureUtilities.REQUEST_IMAGE_CAPTURE,  new ActivityResultCallback() {
                @Override
                public void callback(int result, Intent data) {

                    boolean completed = result == Activity.RESULT_OK;

                    try {
                        JSONObject jsonResult = new JSONObject();
                        jsonResult.put("completed", completed);
                        if (completed) {
                            // Only successful captures are recorded, so cleanUpFiles deletes their
                            // files later.
                            mCapturedPhotos.add(imageFile.getAbsolutePath());
                            jsonResult.put("completed", true);
                            jsonResult.put("imageIdentifier", imageFile.getAbsolutePath());

                            // A preview needs both dimensions non-zero; for example, {"width":200}
                            // alone gives height 0 and no preview.
                            if (currentBoundsHeight != 0 && currentBoundsWidth != 0) {
                                Bitmap scaledImage = ImageCaptureUtilities.imageScaledToBounds(imageFile.getAbsolutePath(), currentBoundsWidth, currentBoundsHeight);
                                // The preview is encoded at quality 100 from the scaled bitmap,
                                // not from the full-size file.
                                String previewData = ImageCaptureUtilities.base64StringFromBitmap(scaledImage, 100);
                                jsonResult.put("previewData", previewData);
                            }
                        }


                        performCallback(callbackId, jsonResult, null);

                    } catch (JSONException ex) {
                        performCallback(callbackId, null, ex.getMessage());
                    }
                }
            });

            ImageCaptureUtilities.captureImage(mActivity, imageFile);
        } catch (IOException e) {
            performCallback(callbackId, null, e.getMessage());
        }
    }

    /**
     * Passes a page-reported error to the logger's detailed error overload. A missing lineNumber
     * or columnNumber becomes 0, and a missing timestamp becomes new Date(0), the Unix epoch.
     */
    private void reportError(JSONObject payload, String callbackId) {

        DebugLog.i(TAG, "Logging Error: " + payload);

        String eventString = payload.optString("eventString");
        JSONObject data = payload.optJSONObject("data");


        String message = payload.optString("message");
        // The error counts as caught only when the payload's caught flag is true; a missing flag
        // means uncaught.
        String type = payload.optBoolean("caught", false) ? ERROR_TYPE_JS_CAUGHT : ERROR_TYPE_JS_UNCAUGHT;
        String fileName = payload.optString("source");
        Integer lineNumber = payload.optInt("lineNumber");
        Integer columnNumber = payload.optInt("columnNumber");
        String stackTrace = payload.optString("stackTrace");
        Date timestamp = new Date(payload.optLong("timestamp"));


        mLogger.error(message,
                type,
                fileName,
                lineNumber,
                columnNumber,
                stackTrace,
                timestamp
        );

        // The callback fires after logging and carries no result.
        performCallback(callbackId, null, null);
    }

    /**
     * Deletes every path recorded by takePhoto through ImageCaptureUtilities.deleteFile.
     */
    public void cleanUpFiles() {
        for(String fileName : mCapturedPhotos) {
            ImageCaptureUtilities.deleteFile(fileName);
        }
    }

    /**
     * Clears out captured photo files before switching activities, so photos taken under the
     * previous activity are deleted when a new one is attached.
     */
    public void setActivity(ListingActivity activity) {
        cleanUpFiles();
        mActivity = activity;
    }
}
