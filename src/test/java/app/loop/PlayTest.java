package app.loop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.rl.rl4android.main.App.in;

import android.content.Context;
import android.view.View;

import app.sensor.list.SensorListFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;

/**
 * The play button runs the main loop, and the header and the sensor list follow its state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class PlayTest {

    @After
    public void end() {
        App.reset();
    }

    @Test
    public void playRunsTheLoopUntilStopOrNoDevice() throws InterruptedException {
        // The longest timer interval of the general settings: the first tick comes a second later.
        RuntimeEnvironment.getApplication().getSharedPreferences("ru.rl.rl4.PREFERENCES", Context.MODE_PRIVATE)
                .edit().putInt("ru.rl.rl4.PREFERENCES.TIMER_INTERVAL", 1000).commit();
        MainActivity activity = App.start();
        MainLoop loop = MainLoop.getInstance();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);

        activity.playButton.performClick();
        App.idle();
        assertEquals(MainLoop.LoopState.START, loop.state);
        assertEquals(1000, loop.period);
        assertTrue(activity.playButton.isSelected());
        assertFalse(activity.restartButton.isEnabled());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());

        // Stop by hand.
        activity.playButton.performClick();
        App.idle();
        assertEquals(MainLoop.LoopState.PAUSE, loop.state);
        assertFalse(activity.playButton.isSelected());
        assertTrue(activity.restartButton.isEnabled());

        // With no device shown, the loop's first tick stops it.
        activity.playButton.performClick();
        App.until(() -> loop.state == MainLoop.LoopState.PAUSE);
        App.idle();
        assertFalse(activity.playButton.isSelected());
        assertTrue(activity.restartButton.isEnabled());
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
    }
}
