package com.actions.ibluz.manager;

import static org.junit.Assert.assertTrue;

import com.actions.ibluz.manager.BluzManagerData.OnGlobalUIChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import speaker.SpeakerStandIn;

/**
 * A BluzManager on the speaker stand-in, ready, with the main looper run as an app's main thread
 * would run it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SpeakerHarness {
    protected SpeakerStandIn speaker;
    protected BluzManager manager;
    protected int readyCount;

    @Before
    public void connect() {
        speaker = new SpeakerStandIn();
        manager = new BluzManager(RuntimeEnvironment.getApplication(), speaker, () -> readyCount++);
        loopUntil(() -> readyCount == 1);
    }

    @After
    public void disconnect() {
        manager.release();
        speaker.disconnect(null);
    }

    /** Listens to the global UI, as an app does, until the mode reports have settled. */
    protected List<String> settle() {
        // The returned list keeps filling after this returns, for as long as the listener stays
        // set.
        List<String> global = new ArrayList<>();
        manager.setOnGlobalUIChangedListener(new OnGlobalUIChangedListener() {
            @Override
            public void onVolumeChanged(int volume, boolean mute) {
                global.add("volume " + volume + " " + mute);
            }

            @Override
            public void onBatteryChanged(int state, boolean show) {
                global.add("battery " + state + " " + show);
            }

            @Override
            public void onModeChanged(int mode) {
                global.add("mode " + mode);
            }

            @Override
            public void onEQChanged(int mode) {
                global.add("eq " + mode);
            }
        });
        // 1500 ms gives the first reports time to arrive.
        loopFor(1500);
        return global;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void loopUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, not the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
    }

    /** Runs the main looper for about ms of its clock. */
    public static void loopFor(int ms) {
        // Works in whole 50 ms steps: loopFor(30) runs none, and loopFor(75) runs one.
        for (int i = 0; i < ms / 50; i++) {
            step();
        }
    }

    private static void step() {
        // Advances the looper's clock by 50 ms. The real 10 ms sleep lets anything driven by real
        // time move on too.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt turns into a test failure.
            throw new AssertionError(e);
        }
    }

    protected int count(int key) {
        int n = 0;
        for (int k : speaker.keys) {
            n += (k == key) ? 1 : 0;
        }
        return n;
    }
}
