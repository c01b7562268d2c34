/*
 * Settings screen for one link: four numeric axis-bound fields, an auto-axis switch, a right-axis
 * section, an experiment-number section and an export button. Every user action is forwarded to
 * presenter, which must be assigned before onViewCreated runs because that method ends with
 * presenter.onReady. Each field rejects text that does not match the decimal pattern and reports
 * its value to the presenter only when it loses focus; the Done key clears focus so that report
 * happens. Pause and resume are forwarded so the presenter can leave and rejoin the main loop.
 */
package app.experiment.ui;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.regex.Pattern;

import app.base.BaseFragment;
import app.device.FormatHelper;
import app.loop.BinderReceiver;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.RlEditText;

public class LinkSettingsFragment extends BaseFragment implements SettingsScreen {

    /**
     * Assigned from outside; every listener set up below calls it without a null check.
     */
    public LinkSettingsPresenter presenter;
    /**
     * Taken once from FormatHelper when the fragment is created and used by all four text
     * watchers.
     */
    public Pattern numberPattern = FormatHelper.getInstance().decimalPattern;

    public RlEditText editMinY1;
    public RlEditText editMaxY1;
    public RlEditText editMinY2;
    public RlEditText editMaxY2;
    public SwitchCompat autoAxisSwitch;
    public LinearLayout rightAxisWrapper;
    public LinearLayout experimentNumberWrapper;
    public Button exportButton;

    public static final int DEFAULT_FLAG = 0;

    @Override
    public void onPause() {
        super.onPause();
        // Lets the presenter stop its main loop updates while the screen is hidden.
        presenter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the presenter register again and refresh the fields when the screen returns.
        presenter.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_experiment_link_settings, container, false);
    }

    /**
     * Every view looked up here must exist in the inflated layout, since each is used right away
     * without a null check.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        editMinY1 = view.findViewById(R.id.edit_min_y1);
        editMinY1.addTextChangedListener(new TextWatcher() {
            // Holds the text as it was before the current edit, so a rejected edit can be rolled
            // back.
            private String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The watcher removes itself before calling setText so that the change it makes does
            // not re-enter this method, then adds itself back.
            @Override
            public void afterTextChanged(Editable s) {
                // Input that does not match the number pattern is reverted to the previous text
                editMinY1.removeTextChangedListener(this);
                // A matching edit is written back unchanged, and a failing one restores the
                // previous text; for example, a letter typed after valid digits is removed again.
                if(numberPattern.matcher(s).matches()) {
                    editMinY1.setText(s);
                }
                else {
                    editMinY1.setText(previousText);
                }
                // Reset until beforeTextChanged records the next edit.
                previousText = null;
                editMinY1.addTextChangedListener(this);
                // setText moves the cursor, so it is put back at the end of the text.
                editMinY1.setSelection(editMinY1.getText().length());
            }
        });
        editMinY1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Clearing focus first fires the focus listener below, which sends the value to
                // the presenter; the activity then receives the window token through attachBinder.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                   if(getActivity() instanceof BinderReceiver) {
                       editMinY1.clearFocus();
                       ((BinderReceiver) getActivity()).attachBinder(editMinY1.getWindowToken());
                   }
                }
                // Returning false leaves the framework's default handling of the action in place.
                return false;
            }
        });
        editMinY1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The value is sent only on losing focus, so typing alone does not change the
                // settings.
                if (!hasFocus && view instanceof RlEditText) {
                    if (((RlEditText) view).getText() != null) {
                        presenter.onMinY1Changed(((RlEditText) view).getText().toString());
                    }
                }
            }
        });

        editMaxY1 = view.findViewById(R.id.edit_max_y1);
        // Same revert-on-mismatch handling as the first field.
        editMaxY1.addTextChangedListener(new TextWatcher() {
            private String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editMaxY1.removeTextChangedListener(this);
                if(numberPattern.matcher(s).matches()) {
                    editMaxY1.setText(s);
                }
                else {
                    editMaxY1.setText(previousText);
                }
                previousText = null;
                editMaxY1.addTextChangedListener(this);
                editMaxY1.setSelection(editMaxY1.getText().length());
            }
        });
        // Done on this field commits its value through the focus listener, as for the first field.
        editMaxY1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    if(getActivity() instanceof BinderReceiver) {
                        editMaxY1.clearFocus();
                        ((BinderReceiver) getActivity()).attachBinder(editMaxY1.getWindowToken());
                    }
                }
                return false;
            }
        });
        editMaxY1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Sends the upper left-axis bound to onMaxY1Changed when focus leaves.
                if (!hasFocus && view instanceof RlEditText) {
                    if (((RlEditText) view).getText() != null) {
                        presenter.onMaxY1Changed(((RlEditText) view).getText().toString());
                    }
                }
            }
        });

        // The right-axis fields repeat the same validation, Done and focus handling.
        editMinY2 = view.findViewById(R.id.edit_min_y2);
        editMinY2.addTextChangedListener(new TextWatcher() {
            private String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editMinY2.removeTextChangedListener(this);
                if(numberPattern.matcher(s).matches()) {
                    editMinY2.setText(s);
                }
                else {
                    editMinY2.setText(previousText);
                }
                previousText = null;
                editMinY2.addTextChangedListener(this);
                editMinY2.setSelection(editMinY2.getText().length());
            }
        });
        editMinY2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    if(getActivity() instanceof BinderReceiver) {
                        editMinY2.clearFocus();
                        ((BinderReceiver) getActivity()).attachBinder(editMinY2.getWindowToken());
                    }
                }
                return false;
            }
        });
        editMinY2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && view instanceof RlEditText) {
                    if (((RlEditText) view).getText() != null) {
                        // Reports the lower right-axis bound when focus leaves.
                        presenter.onMinY2Changed(((RlEditText) view).getText().toString());
                    }
                }
            }
        });

        editMaxY2 = view.findViewById(R.id.edit_max_y2);
        editMaxY2.addTextChangedListener(new TextWatcher() {
            private String previousText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editMaxY2.removeTextChangedListener(this);
                if(numberPattern.matcher(s).matches()) {
                    editMaxY2.setText(s);
                }
                else {
                    editMaxY2.setText(previousText);
                }
                previousText = null;
                editMaxY2.addTextChangedListener(this);
                editMaxY2.setSelection(editMaxY2.getText().length());
            }
        });
        editMaxY2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    if(getActivity() instanceof BinderReceiver) {
                        editMaxY2.clearFocus();
                        ((BinderReceiver) getActivity()).attachBinder(editMaxY2.getWindowToken());
                    }
                }
                return false;
            }
        });
        editMaxY2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus && view instanceof RlEditText) {
                    if (((RlEditText) view).getText() != null) {
                        // Reports the upper right-axis bound when focus leaves.
                        presenter.onMaxY2Changed(((RlEditText) view).getText().toString());
                    }
                }
            }
        });

        autoAxisSwitch = view.findViewById(R.id.switch_axis_auto);
        autoAxisSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch is also set from code by the presenter, so this callback fires for
                // programmatic changes as well as user taps.
                presenter.onAxisAutoChanged(isChecked);
            }
        });

        // These wrappers are only stored here; the presenter shows or hides them.
        rightAxisWrapper = view.findViewById(R.id.layout_right_axis_wrapper);
        experimentNumberWrapper = view.findViewById(R.id.layout_experiment_number_wrapper);
        // Taps on the experiment-number row go to the presenter, which hands them to its
        // navigator.
        view.findViewById(R.id.layout_experiment_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onExperimentNumberClick();
            }
        });
        TextView experimentNumber = view.findViewById(R.id.text_experiment_number);

        // Kept in a field so the presenter can enable or disable it.
        exportButton = view.findViewById(R.id.button_export_graph);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onExportGraphClicked();
            }
        });

        // Called last so that all fields are bound when the presenter fills them.
        presenter.onReady();
    }
}
