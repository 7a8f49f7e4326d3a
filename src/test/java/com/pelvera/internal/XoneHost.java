/*
 * Each test builds one XoneHost before XoneManager.init, because the constructor resets the SDK's
 * singletons, writes the configuration and creates the service. deliverStart then plays the start
 * intents the SDK has sent, and destroy ends the service in tearDown. await and waitFor are the
 * polling helpers every SDK test uses. Each round moves the main looper's clock 50 ms and also
 * sleeps 50 ms of real time, because the SDK works both on the main looper and on its own threads.
 */
package com.pelvera.internal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * The host's part for the SDK's tests: a BLE device with bluetooth on, the SDK's configuration file pointing
 * at the local server, and the system's start and bind of XoneService (Robolectric only records them).
 */
final class XoneHost {
    final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Visible in the package so tests can reach the service itself, for example isBackground or
     * setBluetoothListener.
     */
    ServiceController<XoneService> mService;

    XoneHost(String extraConfig) throws Exception {
        LocalServer.start();
        // The SDK's singletons outlive a test in Robolectric's shared class loader; a new app gets new ones.
        reset("com.pelvera.XoneManager$SingletonHolder");
        reset("com.pelvera.internal.ActivityLifecycleManager$SingletonHolder");
        // The device reports BLE support and the adapter is switched on before the SDK first looks
        // at them.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // extraConfig must be empty or start with a comma and further JSON members. For example,
        // ",\"contextMaxAge\":0" yields {"beaconServiceBaseUrl":"<base>","contextMaxAge":0}.
        try (FileWriter out = new FileWriter(new File(mApp.getFilesDir(), "XoneConfiguration"))) {
            out.write("{\"beaconServiceBaseUrl\":\"" + LocalServer.BASE_URL + "\"" + extraConfig + "}");
        }
        // The service as the system creates it; its binder answers the SDK's bindService.
        mService = Robolectric.buildService(XoneService.class).create();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, XoneService.class), mService.get().onBind(null));
    }

    /**
     * Replaces the holder's static INSTANCE with a new object made by the no-argument constructor
     * of the field's type, private or not. A missing class, field or constructor throws.
     */
    private static void reset(String holder) throws Exception {
        Class<?> type = Class.forName(holder);
        Field instance = type.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        java.lang.reflect.Constructor<?> constructor = instance.getType().getDeclaredConstructor();
        constructor.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    /** Delivers the start intents sent to the service since the last call, as the system does; false when none. */
    boolean deliverStart() {
        // Idling first lets start requests still posted on the main looper reach the recorded
        // list.
        idle();
        boolean delivered = false;
        // Drains every recorded start intent, each delivered with flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null; delivered = true) {
            mService.get().onStartCommand(intent, 0, 1);
        }
        return delivered;
    }

    /** What the service received and the errors the SDK holds, for failure messages. */
    static String state() {
        // Puts the server's calls and errors and the SDK's held errors into one line for the
        // message of a failed await.
        return "calls " + localserver.BeaconServiceHandler.calls() + " errors " + localserver.BeaconServiceHandler.errors()
                + " held " + TrackedErrorsManager.getInstance().fetchItemsToSend();
    }

    void destroy() {
        // Runs the service's onDestroy through its controller.
        mService.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Like waitFor, failing with what the service received when the condition does not come to hold. */
    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        // A failed wait throws with the current state rather than returning false.
        if (!waitFor(condition, millis)) {
            throw new AssertionError(state());
        }
    }

    /** Runs the main looper (its clock in step) until the condition holds, for at most the given time. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Each round moves the looper's clock 50 ms, checks, then sleeps 50 ms of real time. One
        // last check after the deadline counts a condition met during the final sleep, and with
        // millis 0 that check is the only one.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
