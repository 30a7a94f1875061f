/*
 * Checks that the splash screen starts the App screen after its delay and not before.
 */
package com.zalmelix.hitec_for_parents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends TestBase {

    @Test
    public void splashOpensLoginAfterFourSeconds() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // After 3900 ms nothing has started; 200 ms more (4100 ms in all) and App has started,
        // which puts the delay between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(App.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
