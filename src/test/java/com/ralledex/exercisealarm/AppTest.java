/*
 * Sets up each Robolectric test of the app. Before every test it clears static state that would
 * leak between tests and gives the shadow media player info for any source. It also gives
 * subclasses the app's "Scheduler" preferences, the shadow alarm manager and a way to run the main
 * looper's clock forward. Subclasses can seed those preferences before launching a screen, and the
 * app then reads them.
 */
package com.ralledex.exercisealarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.nineoldandroids.animation.ValueAnimator;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Sets up the host for each test: fresh app state and audio for every media source. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Context context;

    @Before
    public void setUpHost() {
        context = RuntimeEnvironment.getApplication();
        // Robolectric keeps static state from test to test; the app keeps one Scheduler.
        ReflectionHelpers.setStaticField(TheScheduler.class, "scheduler", null);
        // The tooltip's animations (nineoldandroids) are kept in lists that outlive a test.
        ValueAnimator.clearAllAnimations();
        // The host's audio: Robolectric's MediaPlayer plays a source only once it knows it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("Scheduler", Context.MODE_PRIVATE);
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
    }

    /**
     * Runs every task due on the paused main looper within the given time; idle(1.5) advances 1500
     * ms.
     */
    protected static void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }
}
