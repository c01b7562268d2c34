package ru.rl.rl4android.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.context.ContextHolder;
import app.device.ColorHelper;
import app.device.ContextHelper;
import app.device.FormatHelper;
import app.device.LibHelper;
import app.device.LinkManager;
import app.device.PreferencesHelper;
import app.experiment.ui.ExperimentManager;
import app.loop.MainLoop;
import app.prefs.SettingsManager;
import app.sensor.list.SharedState;
import app.sensor.translation.DefaultLanguage;

import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * The program as a test runs it: Robolectric starts MainActivity after the manifest's RlApp, and
 * after each test the singletons that RlApp and the getInstance methods create only when absent are
 * dropped, so the next test's start makes them again as a new process would.
 */
public final class App {

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what the main looper holds, animations included. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static void reset() {
        if (MainLoop.instance != null) {
            MainLoop.instance.stop(false);
            MainLoop.instance.stopSlaveUpdates();
        }
        MainLoop.instance = null;
        LibHelper.instance = null;
        ContextHolder.instance = null;
        ContextHelper.instance = null;
        ColorHelper.instance = null;
        PreferencesHelper.instance = null;
        SettingsManager.instance = null;
        FormatHelper.instance = null;
        app.sync.DeviceManager.instance = null;
        LinkManager.instance = null;
        ExperimentManager.instance = null;
        SharedState.instance = null;
        DefaultLanguage.defaultLanguage = "ru";
        RlApp.version = 1;
    }

    /** What a view shows, as StartMain prints it. */
    public static String shown(View view) {
        StringBuilder out = new StringBuilder();
        StartMain.print(view, "", out);
        return out.toString();
    }

    public static Fragment in(MainActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }
}
