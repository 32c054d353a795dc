package fi.weldevel.aaltospace.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReservationTimerTest {

    /** Each whole minute left is reported once, rounded up; the text counts down mm:ss; the end is reported. */
    @Test
    public void countsDownMinutesAndReportsTheEnd() {
        List<String> texts = new ArrayList<>();
        List<Object> reports = new ArrayList<>();
        ReservationTimer timer = ReservationTimer.build(125_000L, texts::add, new ReservationTimer.TimeElapsedListener() {
            @Override
            public void onTimeElapsed() {
                reports.add("end");
            }

            @Override
            public void onMinutesRemaining(int mins) {
                reports.add(mins);
            }
        });

        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130));

        assertEquals("02:05", texts.get(0));
        assertEquals(Arrays.asList(3, 2, 1, "end"), reports);
    }
}
