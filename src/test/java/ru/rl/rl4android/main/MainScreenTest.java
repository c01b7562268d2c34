package ru.rl.rl4android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.rl.rl4android.main.App.in;
import static ru.rl.rl4android.main.App.shown;

import android.os.Looper;
import android.view.View;

import app.desktop.sensor.NoSensorsFragment;
import app.device.LibHelper;
import app.links.LinkListFragment;
import app.links.NoLinkFragment;
import app.loop.MainLoop;
import app.loop.MainPresenter;
import app.sensor.list.SensorListFragment;
import app.sensor.list.SensorListMode;
import app.sensor.translation.DefaultLanguage;
import app.settings.GeneralSettingsFragment;
import app.settings.SettingsMenuFragment;
import app.theme.TextFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.rl.rl4.R;

/**
 * The program's start, its tab bar and its Back key, on a landscape tablet (the header needs the
 * width).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class MainScreenTest {

    @After
    public void end() {
        App.reset();
    }

    @Test
    public void startShowsTheMainScreen() {
        MainActivity activity = App.start();

        // RlApp: unit names in the language of the resources, English for an English phone, the
        // device manager with its five groups and the loop on it, paused.
        assertEquals(activity.getString(R.string.UNIT_SECOND), TextFormatter.unitNames.get("\u0441"));
        assertEquals("en", DefaultLanguage.defaultLanguage);
        assertEquals(5, LibHelper.getManager().groups.size());
        assertSame(LibHelper.getManager(), MainLoop.getInstance().controller);
        assertEquals(MainLoop.LoopState.PAUSE, MainLoop.getInstance().state);

        // The sensor list in its default mode says that no device is found; beside it the
        // placeholder; the graph is made and waits behind the content.
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        assertEquals(SensorListMode.DEFAULT, list.adapter.displayMode);
        assertTrue(shown(list.getView()).contains(activity.getString(R.string.LEFT_CONTROL_NO_DEVICES)));
        assertTrue(in(activity, R.id.layout_content_container) instanceof NoSensorsFragment);
        assertTrue(((MainPresenter) activity.presenter).chartController != null);
        assertEquals(View.GONE, activity.graphContainer.getVisibility());

        // The default header with Bluetooth and search, the play button ready, the desktop tab on.
        assertEquals(View.VISIBLE, activity.headerDefaultGroup.getVisibility());
        assertTrue(activity.bluetoothButton.isShown() && activity.startImage.isShown());
        assertTrue(activity.playButton.isEnabled() && !activity.playButton.isSelected());
        assertTrue(activity.desktopButton.isSelected() && !activity.settingsButton.isSelected());
    }

    @Test
    public void tabsOpenTheirPanels() {
        MainActivity activity = App.start();

        activity.experimentButton.performClick();
        App.idle();
        assertTrue(activity.experimentButton.isSelected());
        assertEquals(SensorListMode.EXPERIMENT, activity.getControlMode());
        assertEquals(View.VISIBLE, activity.headerExperimentGroup.getVisibility());
        assertEquals(View.VISIBLE, activity.graphContainer.getVisibility());
        assertEquals(View.GONE, activity.contentContainer.getVisibility());

        activity.linkButton.performClick();
        App.idle();
        assertTrue(activity.linkButton.isSelected() && !activity.experimentButton.isSelected());
        assertTrue(in(activity, R.id.layout_control_container) instanceof LinkListFragment);
        assertTrue(in(activity, R.id.layout_content_container) instanceof NoLinkFragment);
        assertTrue(activity.addLinkButton.isShown());
        assertEquals(View.GONE, activity.graphContainer.getVisibility());

        activity.settingsButton.performClick();
        App.idle();
        assertTrue(activity.settingsButton.isSelected());
        assertTrue(in(activity, R.id.layout_control_container) instanceof SettingsMenuFragment);
        assertTrue(in(activity, R.id.layout_content_container) instanceof GeneralSettingsFragment);
        assertFalse(activity.addLinkButton.isShown());

        activity.desktopButton.performClick();
        App.idle();
        assertTrue(activity.desktopButton.isSelected() && !activity.settingsButton.isSelected());
        assertEquals(SensorListMode.DEFAULT, activity.getControlMode());
        assertTrue(in(activity, R.id.layout_content_container) instanceof NoSensorsFragment);
    }

    @Test
    public void backKeyFollowsTheVersion() {
        MainActivity activity = App.start();
        activity.settingsButton.performClick();
        App.idle();

        // Version 1, as shipped: the Back key and the back buttons leave the screen as it is.
        activity.onBackPressed();
        activity.backButton.performClick();
        App.idle();
        assertTrue(in(activity, R.id.layout_control_container) instanceof SettingsMenuFragment);
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getLatestToast());

        // Version 3: a first press asks for a second, which returns to the start screen.
        RlApp.version = 3;
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.TAP_AGAIN_TO_RETURN_TO_CONTROL), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        App.idle();
        assertTrue(activity.desktopButton.isSelected());
        assertEquals(SensorListMode.DEFAULT, activity.getControlMode());

        // Version 2: a first press asks for a second, which closes the program; a second press
        // after a second is a first one again.
        RlApp.version = 2;
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.TAP_AGAIN_TO_EXIT), ShadowToast.getTextOfLatestToast());
        App.idle();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
