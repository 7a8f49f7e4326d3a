/*
 * Runs ReachabilityTestTask on the AsyncTask thread pool with a listener that counts onTrue and
 * onFalse calls. The main looper is polled until a callback arrives, and then moved forward six
 * seconds so any later callback would also be counted. The result is returned as text, such as
 * "[1, 0]" for one reachable answer.
 */
package com.garlano.ituner.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The reachability check MediaService runs before playing. The test JVMs resolve names from a hosts file (pom.xml),
 * which maps the two checked names to this machine as a connected device resolves them; no DNS server is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class ReachabilityTestTaskTest {

    private static String check() throws Exception {
        // Index 0 counts onTrue and index 1 counts onFalse. An array is used so the anonymous
        // listener can change the counts.
        final int[] heard = {0, 0};
        new ReachabilityTestTask(new ReachabilityTestTask.ReachabilityListener() {
            @Override
            public void onTrue() {
                heard[0]++;
            }

            @Override
            public void onFalse() {
                heard[1]++;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Polls for at most 200 rounds of about 10 ms, roughly two seconds, and stops as soon as
        // either callback has fired.
        for (int i = 0; i < 200 && heard[0] + heard[1] == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // the 5 s timeout is dropped once the answer is in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return java.util.Arrays.toString(heard);
    }

    @Test
    public void reachableOnceWhenTheNamesResolve() throws Exception {
        assertEquals("[1, 0]", check());
    }

    @Test
    public void unreachableOnceWithoutNetworkAndNoLookup() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the task must report unreachable exactly once, and never report
        // reachable.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("[0, 1]", check());
    }
}
