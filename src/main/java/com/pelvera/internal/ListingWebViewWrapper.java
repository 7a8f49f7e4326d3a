/*
 * Builds offscreen WebViews that show a location's HTML with a JavaScript bridge script appended,
 * and tracks each one in a static registry until it has neither a live location context nor an
 * attached activity. create first sweeps that registry, then builds the WebView, loads the context
 * HTML plus the bridge bundle whose inject marker is replaced by capability-dependent exports and
 * constants, and links wrapper and context in both directions. An activity later attaches and
 * detaches, and the JavaScript interface and the WebView client share that activity reference.
 * detachFromActivity, releaseFromContext and the sweep in create each destroy a wrapper once both
 * links are gone.
 */
package com.pelvera.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvera.R;
import com.pelvera.internal.js.ListingJavascriptInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

@TargetApi(19)
class ListingWebViewWrapper {

  /**
   * Holds strong references, so a wrapper stays reachable here until cleanUpWrappers or
   * detachFromActivity removes it, even though its own links to context and activity are weak.
   */
  private static final Set<ListingWebViewWrapper> ALL_WRAPPERS = new HashSet<ListingWebViewWrapper>();
  /**
   * Page scripts reach the bridge object through a global of this name.
   */
  private static final String JAVASCRIPT_INTERFACE_NAME = "android";
  /**
   * loadContent replaces every occurrence of this marker in the bridge bundle with the generated
   * exports and constants.
   */
  private static final String JS_INJECT_STRING = "// INJECT";

  /**
   * Weak so the wrapper does not keep its context alive; a null here together with a null
   * mActivity makes the wrapper eligible for destruction.
   */
  private WeakReference<LocationContextImpl> mContext;
  private ListingJavascriptInterface mListingJavascriptInterface;
  private ListingWebViewClient mListingWebViewClient;
  private WeakReference<ListingActivity> mActivity;

  private WebView mWebView;

  @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
  private ListingWebViewWrapper(Context context, LocationContextImpl locationContext) throws IOException {
    mWebView = new WebView(context);

    // Reads the bundled bridge script and appends it to the context HTML; an IOException
    // propagates out of create.
    String html = loadContent(locationContext);
    if (html.length() == 0) {
      throw new RuntimeException("Error loading and injecting html, total length is 0");
    }

    // Initial WebView properties
    mWebView.getSettings().setJavaScriptEnabled(true);

    // Set up the JavaScript interface
    mListingJavascriptInterface = buildJavascriptInterface(mWebView);
    // The interface must be added before the load below so the loaded page can see it.
    mWebView.addJavascriptInterface(mListingJavascriptInterface, JAVASCRIPT_INTERFACE_NAME);

    mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    // This setting is static and applies to every WebView in the app, not only this one.
    if (CapabilitiesManager.getDebugMode()) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    // Set a custom WebViewClient
    mListingWebViewClient = new ListingWebViewClient(new String[0]);
    mWebView.setWebViewClient(mListingWebViewClient);

    // The content URL is the base, so relative links in the listing HTML resolve against it.
    mWebView.loadDataWithBaseURL(locationContext.getContentUrl(), html, "text/html", "UTF-8", "");
  }

  /**
   * Every error or event the bridge reports is turned into a TrackedError or TrackedEvent and
   * recorded on the service thread instead of the calling thread.
   */
  private static ListingJavascriptInterface buildJavascriptInterface(WebView webView) {
    return new ListingJavascriptInterface(webView, new ListingJavascriptInterface.EventLogger() {
      @Override
      public void error(final Exception e) {
        XoneService.runOnServiceThread(new Runnable() {
          @Override
          public void run() {
            new TrackedError(e).record();
          }
        });
      }

      // Overload for script errors carrying message, source location, position, payload and time.
      @Override
      public void error(final String errorMessage, final String url, final String file, final Integer line,
              final Integer col, final String jsonObject, final Date date) {
        XoneService.runOnServiceThread(new Runnable() {
          @Override
          public void run() {
            new TrackedError(errorMessage, url, file, line, col, jsonObject, date).record();
          }
        });
      }

      @Override
      public void log(final String eventType, final JSONObject data) {
        XoneService.runOnServiceThread(new Runnable() {
          @Override
          public void run() {
            new TrackedEvent(eventType, data).record();
          }
        });
      }
    });
  }

  /**
   * Clears and blanks the page before destroying it; failures are recorded, and the field is
   * nulled in finally so getWebView returns null afterwards and a second call does nothing.
   */
  private void cleanUp() {
    if (mWebView != null) {
      try {
        mWebView.clearHistory();
        mWebView.loadUrl("about:blank");
        mWebView.destroy();
      } catch (RuntimeException e) {
        new TrackedError(e).record();
      } finally {
        mWebView = null;
      }
    }
  }

  /**
   * With checkContext true, every wrapper is first unlinked from its context in both directions;
   * any wrapper then left with neither a live context nor a live activity is destroyed and
   * removed. Example: a wrapper still shown in an activity survives the sweep but loses its
   * context, so its later detachFromActivity destroys it.
   */
  private static void cleanUpWrappers(boolean checkContext) {
    for (Iterator<ListingWebViewWrapper> i = ALL_WRAPPERS.iterator(); i.hasNext(); ) {
      ListingWebViewWrapper wrapper = i.next();
      if (wrapper == null) {
        i.remove();
      } else {
        LocationContextImpl locationContext = (wrapper.mContext != null ? wrapper.mContext.get() : null);
        ListingActivity listingActivity = (wrapper.mActivity != null ? wrapper.mActivity.get() : null);

        // Nulling the local makes the check below treat this wrapper as context-free.
        if (checkContext && locationContext != null) {
          wrapper.mContext = null;
          locationContext.setWebViewWrapper(null);
          locationContext = null;
        }

        if (locationContext == null && listingActivity == null) {
          wrapper.cleanUp();
          i.remove();
        }
      }
    }
  }

  /**
   * Because the sweep strips contexts, every older wrapper is destroyed now unless an activity
   * still holds it; the new wrapper is then linked to its context and registered.
   */
  public static ListingWebViewWrapper create(Context context, LocationContextImpl locationContext) throws IOException {
    cleanUpWrappers(true);

    ListingWebViewWrapper wrapper = new ListingWebViewWrapper(context, locationContext);
    wrapper.mContext = new WeakReference<LocationContextImpl>(locationContext);
    locationContext.setWebViewWrapper(wrapper);
    ALL_WRAPPERS.add(wrapper);

    return wrapper;
  }

  /**
   * Emits a JavaScript snippet that defines module.constants from the Java constants; result codes
   * are written as numbers, contact type codes as quoted strings, so a value n gives ADDED: n, or
   * MAIN: 'n',.
   */
  private static String generateConstantsJavascriptString() {
    return "  module.constants = {};\n" +
            "  module.constants.passbookResult = {\n" +
            String.format("    UNKNOWN: %d,\n", ListingJavascriptInterface.PassbookResult.UNKNOWN) +
            String.format("    ADDED: %d,\n", ListingJavascriptInterface.PassbookResult.ADDED) +
            String.format("    CANCELLED: %d,\n", ListingJavascriptInterface.PassbookResult.CANCELLED) +
            String.format("    DUPE: %d,\n", ListingJavascriptInterface.PassbookResult.DUPLICATE) +
            "  };\n" +
            "  module.constants.contact = {\n" +
            String.format("    DUPE_REPORT: %d,\n", ListingJavascriptInterface.ContactDupeHandling.REPORT) +
            String.format("    DUPE_OVERWRITE: %d,\n", ListingJavascriptInterface.ContactDupeHandling.OVERWRITE) +
            String.format("    DUPE_NEW: %d,\n", ListingJavascriptInterface.ContactDupeHandling.NEW) +
            "    phone: {\n" +
            String.format("      MAIN: '%d',\n", ContactsContract.CommonDataKinds.Phone.TYPE_MAIN) +
            String.format("      MOBILE: '%d',\n", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) +
            String.format("      WORK: '%d',\n", ContactsContract.CommonDataKinds.Phone.TYPE_WORK) +
            String.format("      OTHER: '%d'\n", ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) +
            "    },\n" +
            "    email: {\n" +
            String.format("      MAIN: '%d',\n", ContactsContract.CommonDataKinds.Email.TYPE_WORK) +
            String.format("      MOBILE: '%d',\n", ContactsContract.CommonDataKinds.Email.TYPE_MOBILE) +
            String.format("      OTHER: '%d'\n", ContactsContract.CommonDataKinds.Email.TYPE_OTHER) +
            "    }\n" +
            "  };\n";
  }

  /**
   * Reads the raw bridge bundle line by line, ending each line with a newline, then builds module
   * export assignments only for capabilities the device reports. The constants are appended last
   * and the whole text replaces the inject marker.
   */
  private static String loadContent(LocationContextImpl locationContext) throws IOException {
    BufferedReader responseBodyReader = new BufferedReader(new InputStreamReader(XoneService.getInstance().getResources().openRawResource(R.raw.javascriptbridge)));
    StringBuilder rawBundleJS = new StringBuilder();
    String line;
    try {
      while ((line = responseBodyReader.readLine()) != null) {
        rawBundleJS.append(line).append('\n');
      }
    } finally {
      responseBodyReader.close();
    }

    StringBuilder jsExportsString = new StringBuilder();

    if (CapabilitiesManager.canTakePhoto(XoneService.getInstance())) {
      jsExportsString.append("module.takePhoto = takePhoto;");
      jsExportsString.append("module.postPhoto = postPhoto;");
    }

    if (CapabilitiesManager.canMakePhoneCall(XoneService.getInstance())) {
      // The separator goes only between entries, so the first export has no leading newline.
      if (jsExportsString.length() > 0) {
        jsExportsString.append("\n  ");
      }
      jsExportsString.append("module.phoneCall = phoneCall;");
    }

    if (CapabilitiesManager.hasContactsPermission(XoneService.getInstance())) {
      if (jsExportsString.length() > 0) {
        jsExportsString.append("\n  ");
      }
      jsExportsString.append("module.addToContactsInBackground = addToContactsInBackground;");
    }

    if (CapabilitiesManager.canSendTextMessage(XoneService.getInstance())) {
      if (jsExportsString.length() > 0) {
        jsExportsString.append("\n  ");
      }
      jsExportsString.append("module.sendTextMessage = sendTextMessage;");
    }

    if (CapabilitiesManager.hasContactsPermission(XoneService.getInstance())) {
      jsExportsString.append("module.addToContactsInBackground = addToContactsInBackground;");
      jsExportsString.append("\n  ");
    }

    if (CapabilitiesManager.canConsumePkPass(XoneService.getInstance())) {
      jsExportsString.append("module.passbook = passbook;");
    }

    // Example: with only the photo capability the block is the two photo assignments, a newline
    // and indent, then the constants.
    if (jsExportsString.length() > 0) {
      jsExportsString.append("\n  ");
    }
    jsExportsString.append(generateConstantsJavascriptString());

    String rawBundle = rawBundleJS.toString();
    rawBundle = rawBundle.replace(JS_INJECT_STRING, jsExportsString.toString());

    // The bundle follows the context HTML inside a single inline script element.
    return locationContext.getHtml() + "<script>" + rawBundle + "</script>";
  }

  /**
   * The interface and client both receive the activity so page callbacks and activity results can
   * reach it; a WebView still inside a view hierarchy is only recorded as an error and attachment
   * continues.
   */
  public void attachToActivity(ListingActivity activity) {
    if (activity == null) {
      throw new IllegalArgumentException("Cannot call attachToActivity with a null Activity");
    }

    if (mWebView.getParent() != null) {
      // This shouldn't happen, as we should have detached a previous webView from its parent before reattaching a new
      // one to this ListingActivity instance
      RuntimeException e = new RuntimeException("ListingWebViewWrapper.attachToActivity() was called with a WebView " +
              "that was still part of a view hierarchy");
      new TrackedError(e).record();
    }

    mListingJavascriptInterface.setActivity(activity);
    mListingWebViewClient.setActivity(activity);
    mActivity = new WeakReference<ListingActivity>(activity);
  }

  /**
   * mActivity is cleared in finally even if removal throws; if the context is also gone, the
   * wrapper is destroyed and dropped from the registry.
   */
  public void detachFromActivity() {
    try {
      if (mWebView.getParent() != null) {
        ((ViewGroup)mWebView.getParent()).removeView(mWebView);
      }
      mListingJavascriptInterface.setActivity(null);
      mListingWebViewClient.setActivity(null);
    } catch (RuntimeException e) {
      new TrackedError(e).record();
    } finally {
      mActivity = null;
    }

    if (mContext == null || mContext.get() == null) {
      cleanUp();
      ALL_WRAPPERS.remove(this);
    }
  }

  public WebView getWebView() {
    return mWebView;
  }

  /**
   * Lets the interface finish whatever it started with this request code.
   */
  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    mListingJavascriptInterface.handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * Also counts a WebView that still has a parent even when no activity reference is held.
   */
  public boolean isAttachedToActivity() {
    return (mActivity != null || mWebView.getParent() != null);
  }

  /**
   * Unlinks from the context in both directions, then sweeps without stripping other wrappers'
   * contexts, so this wrapper is destroyed at once only if no activity holds it.
   */
  public void releaseFromContext() {
    if (mContext != null) {
      LocationContextImpl locationContext = mContext.get();
      if (locationContext != null) {
        locationContext.setWebViewWrapper(null);
      }
    }
    mContext = null;
    cleanUpWrappers(false);
  }
}
