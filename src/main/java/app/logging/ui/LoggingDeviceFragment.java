/*
 * Shows the logger device screen with free space, experiment count and entries into the
 * experiments list and logging settings. Each click, and readiness once the views are bound, is
 * forwarded to the LoggingDeviceView held in the view field, which must be assigned before
 * onViewCreated runs. While resumed it hides the activity's start control and reports visibility
 * to the menu listener; onStop shows the start control again, and onDestroy stops the view's
 * updates.
 */
package app.logging.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseFragment;
import app.loop.Host;
import app.loop.VisibilityListener;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class LoggingDeviceFragment extends BaseFragment implements LoggingDeviceContract {
    /**
     * Cast to MainActivity in onResume and onStop, so it must be that activity.
     */
    public Host activity;
    public LoggingDeviceView view;
    public TextView freeSpaceText;
    public TextView experimentCountText;
    public View experimentsLayout;
    public View loggingSettingsLayout;

    public static String getCanonicalClassName() {
        return LoggingDeviceFragment.class.getCanonicalName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check lets the fragment be destroyed before any view was assigned.
        if (view != null) {
            view.stopUpdates();
        }
    }

    public VisibilityListener menu;
    public AlertDialog dialog;

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) activity).hideControlTitle(R.string.TOP_LEFT_LOGGING);
        ((MainActivity) activity).setStartVisible(false);
        // menu is not null-checked here, so it must be set before the fragment resumes.
        menu.onVisibility(true);
    }

    /**
     * Shows the start control again, after onResume hid it.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity) activity).setStartVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_logging_device, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        experimentsLayout = view.findViewById(R.id.layout_experiments);
        // Inside onViewCreated the parameter named view shadows the field, which is why the
        // listeners reach the field through LoggingDeviceFragment.this.view.
        experimentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoggingDeviceFragment.this.view.openExperiments();
            }
        });

        loggingSettingsLayout = view.findViewById(R.id.layout_logging_settings);
        loggingSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoggingDeviceFragment.this.view.openLoggingSettings();
            }
        });

        freeSpaceText = view.findViewById(R.id.text_free_space_value);
        experimentCountText = view.findViewById(R.id.text_number_of_experiments_value);

        view.findViewById(R.id.button_erase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoggingDeviceFragment.this.view.eraseData();
            }
        });

        // Called last, after the text fields and listeners are bound, so the view finds them set
        // when it starts.
        LoggingDeviceFragment.this.view.onReady();

    }
}
