/*
 * Settings screen for one sensor graph. It binds switches, three numeric fields, reset and undo
 * buttons, and the mode, SI, experiment-number and export rows, and forwards every user action to
 * the presenter. All widgets are looked up in onViewCreated, which ends by calling
 * presenter.onReady, so the presenter must be assigned before the view is created. The numeric
 * fields share one pattern check that undoes non-matching edits, and they commit their text on the
 * Done action or on losing focus. The undo row is shown and hidden by animating its height between
 * zero and its measured size.
 */
package app.experiment.ui;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.base.BaseFragment;
import app.device.FormatHelper;
import app.loop.BinderReceiver;

import java.util.regex.Pattern;

import ru.rl.rl4.R;
import ru.rl.rl4android.ui.RlEditText;

public class SensorSettingsFragment extends BaseFragment implements SensorSettingsView {

    public static String getCanonicalClassName () {
        return SensorSettingsFragment.class.getCanonicalName();
    }

    public SensorSettingsPresenter presenter;

    public SwitchCompat refSwitch;
    public LinearLayout refWrapper;
    public RlEditText refEdit;

    public LinearLayout resetWrapper;
    public TextView resetToText;
    public Button resetToButton;
    public Button undoResetButton;
    /**
     * Undo row whose height is animated; its separator is hidden and shown together with it.
     */
    public View undoResetLayout;
    public View undoResetSeparator;

    public RlEditText minYEdit;
    public RlEditText maxYEdit;
    public SwitchCompat axisAutoSwitch;

    public LinearLayout experimentsWrapper;

    public LinearLayout modeLayout;
    public LinearLayout modeWrapper;

    public LinearLayout siLayout;
    public LinearLayout siWrapper;
    public View siSeparator;

    public Button exportGraphButton;

    /**
     * Read once when the fragment is built; each of the three numeric fields matches its whole new
     * text against it after every edit.
     */
    public Pattern numberPattern = FormatHelper.getInstance().decimalPattern;

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate( R.layout.fragment_experiment_sensor_settings, container, false);
    }

    @Override
    public void onViewCreated (@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        refSwitch = rootView.findViewById(R.id.switch_ref);
        refSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.onRefToggled(isChecked);
            }
        });

        refWrapper = rootView.findViewById(R.id.layout_ref_wrapper);

        refEdit = rootView.findViewById(R.id.edit_ref);
        // Accept-or-restore filter: beforeTextChanged saves the old text, and afterTextChanged
        // keeps the new text only if it matches the pattern. For example, if the field holds "1.5"
        // and an edit produces text that does not match, "1.5" is written back.
        refEdit.addTextChangedListener(new TextWatcher() {
            public String previousText;

            @Override
            public void afterTextChanged(Editable s) {
                // Detached while writing, since the setText calls below would otherwise fire this
                // watcher again and recurse.
                refEdit.removeTextChangedListener(this);

                if (numberPattern.matcher(s).matches()) {
                    // A matching edit is still written back through setText, which moves the
                    // cursor; the setSelection below puts it at the end.
                    refEdit.setText(s);
                } else {
                    refEdit.setText(previousText);
                }

                // Cleared after use; beforeTextChanged fills it again before the next edit.
                previousText = null;

                refEdit.addTextChangedListener(this);
                // The cursor always ends up at the end, even after an edit made in the middle of
                // the text.
                refEdit.setSelection(refEdit.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        // On Done, commits the text as the reference value; returning false still lets the default
        // editor-action handling run.
        refEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (textView instanceof RlEditText) {
                        if (((RlEditText) textView).getText() != null) {
                            presenter.setRefValue(((EditText)textView).getText().toString());
                        }
                    }
                    // Only when getActivity() is a BinderReceiver is focus dropped and the field's
                    // window token handed over.
                    if (getActivity() instanceof BinderReceiver) {
                        // Clearing focus also fires the focus listener below, so the same text
                        // reaches setRefValue a second time.
                        refEdit.clearFocus();
                        ((BinderReceiver) getActivity()).attachBinder(refEdit.getWindowToken());
                    }
                }

                return false;
            }
        });
        // Leaving the field any other way also commits its text, so a value is applied even
        // without pressing Done.
        refEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && v instanceof RlEditText) {
                    if (((RlEditText) v).getText() != null) {
                        presenter.setRefValue(((EditText)v).getText().toString());
                    }
                }
            }
        });

        resetWrapper = rootView.findViewById(R.id.layout_reset_wrapper);
        resetToText = rootView.findViewById(R.id.text_reset_to);

        resetToButton = rootView.findViewById(R.id.button_reset_to);
        resetToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.resetToDefault();
            }
        });
        undoResetButton = rootView.findViewById(R.id.button_undo_reset_to);
        undoResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.undoReset();
            }
        });
        undoResetLayout = rootView.findViewById(R.id.layout_undo_reset_to);
        undoResetSeparator = rootView.findViewById(R.id.view_undo_reset_to_separator);

        minYEdit = rootView.findViewById(R.id.edit_min_y);
        // Same accept-or-restore filter as the reference field, here guarding the lower axis
        // bound.
        minYEdit.addTextChangedListener(new TextWatcher() {
            public String previousText;

            @Override
            public void afterTextChanged(Editable s) {
                minYEdit.removeTextChangedListener(this);

                if (numberPattern.matcher(s).matches()) {
                    minYEdit.setText(s);
                } else {
                    minYEdit.setText(previousText);
                }

                previousText = null;

                minYEdit.addTextChangedListener(this);
                minYEdit.setSelection(minYEdit.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        // Done commits the text through setMinY, then follows the reference field's focus and
        // window-token steps.
        minYEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (textView instanceof RlEditText) {
                        if (((RlEditText) textView).getText() != null) {
                            presenter.setMinY(((EditText)textView).getText().toString());
                        }
                    }
                    if (getActivity() instanceof BinderReceiver) {
                        minYEdit.clearFocus();
                        ((BinderReceiver) getActivity()).attachBinder(minYEdit.getWindowToken());
                    }
                }

                return false;
            }
        });
        // Losing focus commits the lower bound as well; after Done with a BinderReceiver host,
        // this runs a second time through clearFocus.
        minYEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && v instanceof RlEditText) {
                    if (((RlEditText) v).getText() != null) {
                        presenter.setMinY(((EditText)v).getText().toString());
                    }
                }
            }
        });

        maxYEdit = rootView.findViewById(R.id.edit_max_y);
        // Same filter again, guarding the upper axis bound.
        maxYEdit.addTextChangedListener(new TextWatcher() {
            public String previousText;

            @Override
            public void afterTextChanged(Editable s) {
                maxYEdit.removeTextChangedListener(this);

                if (numberPattern.matcher(s).matches()) {
                    maxYEdit.setText(s);
                } else {
                    maxYEdit.setText(previousText);
                }

                previousText = null;

                maxYEdit.addTextChangedListener(this);
                maxYEdit.setSelection(maxYEdit.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        // Done commits through setMaxY with the same focus and window-token handling.
        maxYEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (textView instanceof RlEditText) {
                        if (((RlEditText) textView).getText() != null) {
                            presenter.setMaxY(((EditText)textView).getText().toString());
                        }
                    }
                    if (getActivity() instanceof BinderReceiver) {
                        maxYEdit.clearFocus();
                        ((BinderReceiver) getActivity()).attachBinder(maxYEdit.getWindowToken());
                    }
                }

                return false;
            }
        });
        // Losing focus also commits the upper bound.
        maxYEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && v instanceof RlEditText) {
                    if (((RlEditText) v).getText() != null) {
                        presenter.setMaxY(((EditText)v).getText().toString());
                    }
                }
            }
        });

        // Only the new checked state is sent; this listener changes no field itself.
        axisAutoSwitch = rootView.findViewById(R.id.switch_axis_auto);
        axisAutoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                presenter.onAxisAutoToggled(isChecked);
            }
        });

        modeLayout = rootView.findViewById(R.id.layout_mode);
        // The row's click only reports the tap; this fragment does not open anything itself.
        modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onModeClicked();
            }
        });
        modeWrapper = rootView.findViewById(R.id.layout_mode_wrapper);

        siLayout = rootView.findViewById(R.id.layout_si);
        siLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSiClicked();
            }
        });
        siWrapper = rootView.findViewById(R.id.layout_si_wrapper);
        siSeparator = rootView.findViewById(R.id.view_si_separator);

        exportGraphButton = rootView.findViewById(R.id.button_export_graph);
        exportGraphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.exportGraph();
            }
        });

        experimentsWrapper = rootView.findViewById(R.id.layout_experiments_wrapper);
        View experimentNumberView = rootView.findViewById(R.id.layout_experiment_number);
        // The click target is the experiment-number row; experimentsWrapper is only stored.
        experimentNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onExperimentNumberClicked();
            }
        });

        // Trigger presenter to update UI
        presenter.onReady();
    }

    /**
     * Cached measured height of the undo row; 0 means not measured yet.
     */
    public int undoHeight = 0;

    /**
     * Measures lazily. With the layout present and no cached value, measure(0, 0) passes
     * unspecified specs, so the row reports its natural height, which is then cached. A row that
     * measures 0 is measured again on the next call, and with no layout yet 0 is returned.
     */
    public final int getUndoLayoutHeight () {
        if (undoHeight == 0 && undoResetLayout != null) {
            undoResetLayout.measure(0, 0);
            undoHeight = undoResetLayout.getMeasuredHeight();
        }
        return undoHeight;
    }

    /**
     * One animator serves both collapse and expand; each call sets a fresh range before starting
     * it.
     */
    public final ValueAnimator heightAnimator = ValueAnimator.ofInt(0, 0);
    {
        // Added in an instance initializer, before any view exists; the listener only reads
        // undoResetLayout when a frame runs. Each frame writes the animated value into the row's
        // height, so 0 to 48 over 200 ms grows the row from hidden to full size.
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int animatedValue = (int) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = undoResetLayout.getLayoutParams();
                layoutParams.height = animatedValue;
                undoResetLayout.setLayoutParams(layoutParams);
            }
        });
        heightAnimator.setDuration(200);
    }

    /**
     * Animates from the measured height down to 0 and hides the separator at once, not when the
     * animation ends.
     */
    public void collapseUndoReset () {
        int currentHeight = undoResetLayout.getHeight();
        // A row already at zero height is left alone, so repeated collapses do not restart the
        // animation.
        if (currentHeight == 0) return;

        heightAnimator.setIntValues(getUndoLayoutHeight(), 0);
        heightAnimator.start();

        undoResetSeparator.setVisibility(View.GONE);
    }

    /**
     * Mirror of collapse: animates 0 up to the measured height and shows the separator at once.
     */
    public void expandUndoReset() {
        int currentHeight = undoResetLayout.getHeight();
        // Any nonzero height skips the expand, including a row caught mid-collapse at, say, 20 px,
        // which then keeps shrinking to 0.
        if (currentHeight > 0) return;

        heightAnimator.setIntValues(0, getUndoLayoutHeight());
        heightAnimator.start();

        undoResetSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * A disabled switch is also drawn at half opacity; enabling restores full opacity.
     */
    public void setRefSwitchEnabled(boolean enabled) {
        if (enabled) {
            refSwitch.setEnabled(true);
            refSwitch.setAlpha(1.0f);
        } else {
            refSwitch.setEnabled(false);
            refSwitch.setAlpha(0.5f);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden wrapper takes no space; the same holds for the SI
     * separator below.
     */
    public void setRefWrapperVisible(boolean visible) {
        refWrapper.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSiSeparatorVisible(boolean visible) {
        siSeparator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is notified only after the base fragment is done.
        presenter.onPause();
    }

    @Override
    public void onResume () {
        // The presenter resumes after the base fragment has.
        super.onResume();
        presenter.onResume();
    }
}
