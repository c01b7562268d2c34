package ru.rl.rl4android.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start command: Robolectric is the phone. It starts the program as the launcher does (the
 * manifest's RlApp, then MainActivity) and prints what the main screen shows once the program has
 * looked for USB devices. -Ddevices= names the device stand-ins to attach first (comma-separated:
 * ble, hid, meas, osc). Robolectric starts the program only when it is first used, so that USB
 * devices are plugged in before its start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartMain {

    @Test
    public void start() throws InterruptedException {
        App.attach(System.getProperty("devices", ""));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        App.until(App::searched);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "", out);
        System.out.print(out);
    }

    /** The visible views, one a line, indented by depth: class, id name, text or description. */
    public static void print(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (text != null && text.length() > 0) {
            out.append(" \"").append(text).append('"');
        } else if (view.getContentDescription() != null) {
            out.append(" [").append(view.getContentDescription()).append(']');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
