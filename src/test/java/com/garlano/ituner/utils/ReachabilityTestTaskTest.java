package com.garlano.ituner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The reachability check MediaService runs before playing, with name lookups that fail (no DNS asked). */
@RunWith(RobolectricTestRunner.class)
public class ReachabilityTestTaskTest {

    @Test
    public void failedLookupsReportUnreachableOnce() throws Exception {
        // pom.xml points the JVM's name lookups at a hosts file; never ask a real DNS server
        assertNotNull(System.getProperty("jdk.net.hosts.file"));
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
        for (int i = 0; i < 200 && heard[1] == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // the 5 s timeout is dropped once the answer is in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("[0, 1]", java.util.Arrays.toString(heard));
    }
}
