/*
 * Runs the calibration side panel: a mode list, a stage-count list, a reset-to-zero row and an
 * undo row that slides open and closed. onViewCreated looks up every view and wires each button to
 * listener, then calls listener.onReady, and the presenter fills modeContainer and stepContainer
 * with rows. The undo row is shown or hidden by animating its layout height between zero and its
 * natural measured height, with one shared animator for both directions. onResume casts
 * hostActivity to MainActivity, so hostActivity must be set to one before the fragment resumes.
 */
package app.calibration;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.loop.Host;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

/**
 * Side panel listing modes and stage counts, plus the reset and undo controls. Every click goes to
 * listener, which must be set before onViewCreated runs because onViewCreated calls listener.onReady.
 */
public class CalibrationControlFragment extends BaseFragment implements CalibrationControlView {
    public static final int NONE = 0;

    public LinearLayout modeContainer;
    public LinearLayout stepContainer;

    public Host hostActivity;

    public CalibrationControls listener;

    public ViewGroup modeWrapper;
    public ViewGroup resetWrapper;

    public TextView resetText;
    public Button resetButton;
    public Button undoResetButton;

    /**
     * Only item rows are added here, not the dividers placed between them in the containers, so
     * index i is the i-th mode or stage row and matches the index the click listeners carry.
     */
    public List<View> modeViews = new ArrayList<>();
    public List<View> stepViews = new ArrayList<>();

    public View undoResetLayout;
    public View undoSeparator;
    /**
     * Zero means the undo row has not been measured yet, and measureHeight fills it on first use.
     */
    public int cachedHeight = 0;

    public final ValueAnimator heightAnimator;

    {
        // Starts as 0 to 0; showUndoReset and hideUndoReset replace the range with setIntValues
        // before each start. Each frame writes the animated value into undoResetLayout's height,
        // so that view must be looked up before any animation runs.
        heightAnimator = ValueAnimator.ofInt(0, 0);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator loadingAnimator) {
                int value = (Integer) loadingAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = undoResetLayout.getLayoutParams();
                layoutParams.height = value;
                undoResetLayout.setLayoutParams(layoutParams);
            }
        });
        heightAnimator.setDuration(200);
    }

    public static String classTag() {
        return CalibrationControlFragment.class.getCanonicalName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calibration_control, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        modeContainer = view.findViewById(R.id.layout_mode_container);
        stepContainer = view.findViewById(R.id.layout_step_container);

        view.findViewById(R.id.button_default_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.startCalibration();
            }
        });

        modeWrapper = view.findViewById(R.id.layout_mode_wrapper);
        resetWrapper = view.findViewById(R.id.layout_reset_wrapper);
        resetText = view.findViewById(R.id.text_reset_to);
        resetButton = view.findViewById(R.id.button_reset_to);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.resetValues();
            }
        });
        undoResetButton = view.findViewById(R.id.button_undo_reset_to);
        undoResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.undoReset();
            }
        });
        undoResetLayout = view.findViewById(R.id.layout_undo_reset_to);
        undoSeparator = view.findViewById(R.id.view_undo_reset_to_separator);

        // Called last because the presenter's onReady fills modeContainer, stepContainer and
        // modeWrapper and reads resetWrapper and resetText; calling it earlier would reach those
        // fields while they are still null.
        listener.onReady();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the presenter from DeviceManager, balancing the addListener call made in the
        // presenter's onReady.
        listener.detach();
    }

    /**
     * Marks only the row at the given index as selected and clears all the others; an out-of-range
     * index such as -1 clears every row.
     */
    public void selectModeView(int selected) {
        for (int i = 0; i < modeViews.size(); i++) {
            modeViews.get(i).setSelected(i == selected);
        }
    }

    public void selectStepView(int selected) {
        for (int i = 0; i < stepViews.size(); i++) {
            stepViews.get(i).setSelected(i == selected);
        }
    }

    /**
     * Measures with an unspecified spec so the row reports its full content height even while it
     * is collapsed to 0. The result is cached, but a measured height of 0 leaves the cache empty,
     * so the next call measures again. A null undoResetLayout returns 0.
     */
    public final int measureHeight() {
        if (cachedHeight == 0 && undoResetLayout != null) {
            undoResetLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            cachedHeight = undoResetLayout.getMeasuredHeight();
        }
        return cachedHeight;
    }

    public void showUndoReset() {
        // A height above 0 means the row is already open or opening, so the animation is not
        // restarted from 0. The separator appears at once and is not animated.
        if (undoResetLayout.getHeight() > 0) {
            return;
        }
        heightAnimator.setIntValues(0, measureHeight());
        heightAnimator.start();
        undoSeparator.setVisibility(View.VISIBLE);
    }

    public void hideUndoReset() {
        // A height of 0 means the row is already closed. While a show animation is running the
        // height is above 0, so a hide replaces it and collapses from the full measured height.
        if (undoResetLayout.getHeight() == 0) {
            return;
        }
        heightAnimator.setIntValues(measureHeight(), 0);
        heightAnimator.start();
        undoSeparator.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)hostActivity).hideControlTitle(R.string.TOP_LEFT_CALIBRATION);
    }
}
