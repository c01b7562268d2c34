/*
 * Lets the user set the experiment duration as a number plus a unit (second, minute or hour), or
 * pick one of four preset durations. Every control forwards to the DurationPresenter, which stores
 * the value and writes back into durationInput and updateUnitSelection. A typed number reaches the
 * presenter only through the focus listener, when the field loses focus. The presenter field must
 * be assigned before onViewCreated, which ends by calling presenter.onReady to load the stored
 * values.
 */
package app.settings;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.device.PreferencesHelper.DurationUnit;
import app.loop.BinderReceiver;
import app.loop.Host;
import app.theme.TextFormatter;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class DurationFragment extends BaseFragment implements DurationView {

    public static final int INITIAL_INDEX = 0;

    public DurationPresenter presenter;
    public Host activity;

    public EditText durationInput;

    /**
     * Unit rows in second, minute, hour order, each tagged with its DurationUnit. They are added
     * in onViewCreated and scanned by updateUnitSelection.
     */
    public List<View> unitViews = new ArrayList<>();

    /**
     * Shows the back button, while the About, general and theme screens hide it. Does nothing
     * while activity is null.
     */
    public final void updateToolbar() {
        if (null != activity) {
            ((MainActivity) activity).contentTitle.setText(R.string.TOP_RIGHT_SETTINGS_DURATION);
            ((MainActivity) activity).setBackButtonVisible(true);
        }
    }

    @Override
    public void onDestroy() {
        // Clearing focus first fires the focus listener, so a typed value reaches the presenter
        // before super.onDestroy() runs.
        if (getActivity() instanceof BinderReceiver) {
            // durationInput is null if onViewCreated never ran, in which case there is no typed
            // value to save and the hand-off is skipped.
            if (null != durationInput) {
                durationInput.clearFocus();
                ((BinderReceiver) getActivity()).attachBinder(durationInput.getWindowToken());
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolbar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_experiment_duration, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ViewGroup layout = view.findViewById(R.id.layout_container);
        durationInput = view.findViewById(R.id.edit_duration);
        durationInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done, focus is dropped so the focus listener stores the value, the same way
                // onDestroy() does.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (getContext() instanceof BinderReceiver) {
                        v.clearFocus();
                        ((BinderReceiver) getContext()).attachBinder(v.getWindowToken());
                    }
                }
                // Returning false marks the action as not consumed, so the TextView's own handling
                // for the action still runs.
                return false;
            }
        });
        durationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only the loss of focus stores the text. The raw string is passed on, so the
                // presenter decides how empty or zero input is saved.
                if (!hasFocus) {
                    presenter.onDurationEntered(((EditText) v).getText().toString());
                }
            }
        });

        View clearButton = view.findViewById(R.id.button_delete);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.clearDuration();
            }
        });

        // ids and units are parallel arrays: index i pairs a row id with its unit, so both must
        // keep the same order and length.
        int[] ids = new int[]{R.id.layout_second, R.id.layout_minute, R.id.layout_hour};
        DurationUnit[] units = new DurationUnit[]{DurationUnit.SECOND, DurationUnit.MINUTE, DurationUnit.HOUR};
        for (int i = 0; i < units.length; i++) {
            // Copied into a final local so that each listener captures its own unit.
            final DurationUnit unit = units[i];
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.selectDurationUnit(unit);
                }
            };
            ViewGroup layoutUnit = view.findViewById(ids[i]);
            layoutUnit.setOnClickListener(listener);
            // updateUnitSelection compares this tag to decide which row is highlighted.
            layoutUnit.setTag(unit);
            unitViews.add(layoutUnit);
        }

        // Each preset sets the number and the unit together. For example, the 300 row stores 5
        // with MINUTE, not 300 with SECOND.
        view.findViewById(R.id.layout_common_30).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.setCommonDuration(30, DurationUnit.SECOND);
            }
        });
        TextView commonDuration30 = view.findViewById(R.id.text_common_30);
        StringBuilder finalValue = new StringBuilder();
        // Preset labels are built in code as the number, a space, then the formatted unit string,
        // e.g. "30 " followed by the formatted second unit.
        finalValue.append("30 ").append(TextFormatter.formatUnit(getString(R.string.UNIT_SECOND)));
        commonDuration30.setText(finalValue.toString());

        view.findViewById(R.id.layout_common_60).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.setCommonDuration(1, DurationUnit.MINUTE);
            }
        });
        TextView commonDuration60 = view.findViewById(R.id.text_common_60);
        finalValue = new StringBuilder();
        finalValue.append("1 ").append(TextFormatter.formatUnit(getString(R.string.UNIT_MINUTE)));
        commonDuration60.setText(finalValue.toString());

        view.findViewById(R.id.layout_common_300).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.setCommonDuration(5, DurationUnit.MINUTE);
            }
        });
        TextView commonDuration300 = view.findViewById(R.id.text_common_300);
        finalValue = new StringBuilder();
        finalValue.append("5 ").append(TextFormatter.formatUnit(getString(R.string.UNIT_MINUTE)));
        commonDuration300.setText(finalValue.toString());

        view.findViewById(R.id.layout_common_600).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.setCommonDuration(10, DurationUnit.MINUTE);
            }
        });
        TextView commonDuration600 = view.findViewById(R.id.text_common_600);
        finalValue = new StringBuilder();
        finalValue.append("10 ").append(TextFormatter.formatUnit(getString(R.string.UNIT_MINUTE)));
        commonDuration600.setText(finalValue.toString());

        // Called last, after every listener and unit row exists, because the presenter writes into
        // durationInput and selects a unit row.
        presenter.onReady();
    }

    //region View methods
    public void updateUnitSelection(DurationUnit unit) {
        // Highlights only the row tagged with unit; before onViewCreated the list is empty and nothing
        // changes.
        for (int i = 0, size = unitViews.size(); i < size; i++) {
            View item = unitViews.get(i);
            item.setSelected(item.getTag().equals(unit));
        }
    }
    //endregion
}
