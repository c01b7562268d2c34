/*
 * Shows the settings of one link: an editable caption and two stacked lists of sensor rows, one
 * for sensors linked to the link and one for sensors still available. The presenter fills and
 * changes the screen through addLinkedSensor, removeLinkedSensor, updateSensorAxes and showTitle.
 * It receives clicks from the axis, select-all and clear buttons, and caption edits. linkedViews
 * and availableViews mirror the children of the two layouts one for one: sensor rows are tagged
 * with their UUID and divider views sit between them, so every move must change a list and its
 * layout at the same index. presenter and navigator must be assigned before the view is created
 * and resumed.
 */
package app.links;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.base.BaseFragment;
import app.device.ContextHelper;
import app.loop.BinderReceiver;
import app.loop.Host;
import app.loop.VisibilityListener;
import app.touch.TouchDelegateGroup;
import common.factory.DividerFactory;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.StyleableLayout;

public class LinkSettingsFragment extends BaseFragment implements SensorHost {
    public static final int SCREEN_ID;

    static {
        SCREEN_ID = 0;
    }

    public LinkSettingsPresenter presenter;
    public Host host;
    public VisibilityListener navigator;
    public EditText captionEdit;
    public LinearLayout linkedSensorsLayout;
    public LinearLayout availableSensorsLayout;
    /**
     * Even indices hold sensor rows and odd indices hold the dividers between them; the index * 2
     * arithmetic below relies on this layout.
     */
    public List<View> linkedViews = new ArrayList<>();
    public List<View> availableViews = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_link_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout root = view.findViewById(R.id.layout_container);
        linkedSensorsLayout = view.findViewById(R.id.layout_linked_sensors);
        availableSensorsLayout = view.findViewById(R.id.layout_available_sensors);
        captionEdit = view.findViewById(R.id.edit_caption);

        // Extra touch margin in pixels, added around the small buttons to widen their click area.
        final int addition = (int) getResources().getDimension(R.dimen.touch_delegate_offset);
        TouchDelegateGroup.expandClickArea(
            view.findViewById(R.id.button_select_all), root,
            new View.OnClickListener() {
                @Override public void onClick(View view) {
                    presenter.onSelectAllClicked();
                }
            },
            addition
        );
        TouchDelegateGroup.expandClickArea(
            view.findViewById(R.id.button_clear), root,
            new View.OnClickListener() {
                @Override public void onClick(View view) {
                    presenter.onClearSensorsClicked();
                }
            },
            addition
        );

        captionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Clearing focus on Done fires the focus listener below, which commits the
                // caption.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (getContext() instanceof BinderReceiver) {
                        v.clearFocus();
                        ((BinderReceiver)getContext()).attachBinder(v.getWindowToken());
                    }
                }
                // Returning false leaves the default Done handling in place.
                return false;
            }
        });
        captionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The caption is committed only when focus is lost, not on each keystroke.
                    presenter.onCaptionChanged(((EditText) v).getText().toString());
                }
            }
        });

        presenter.onReady();
    }

    @Override
    public void onDestroy() {
        // Снятие фокуса заставит сработать onCaptionChanged()
        if (getActivity() instanceof BinderReceiver && captionEdit != null) {
            captionEdit.clearFocus();
            ((BinderReceiver) getActivity()).attachBinder(captionEdit.getWindowToken());
        }

        // The presenter is paused after the caption commit above, so the last edit is handled
        // first.
        presenter.onPause();

        super.onDestroy();
    }

    public final void hideAxisLabels(View sensotView) {
        sensotView.findViewById(R.id.text_axis_x).setVisibility(View.GONE);
        sensotView.findViewById(R.id.text_axis_y1).setVisibility(View.GONE);
        sensotView.findViewById(R.id.text_axis_y2).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        String caption = presenter.getCaption();
        showTitle(caption);
        // The title is fetched from the presenter on every resume, so a caption edited before
        // returning here is shown.
        navigator.onVisibility(true);
    }

    /*******************************************************
     * Экран
     ******************************************************/

    public void updateSensorAxes(
        List<SensorEntry> linkSensors, boolean xAxisFree, boolean hasMultipleY1
    ) {
        // Each entry is matched to its row by UUID tag; entries without a row, and divider views,
        // are skipped.
        for (SensorEntry info : linkSensors) {
            for (View sensorView : linkedViews) {
                if (sensorView.getTag() instanceof UUID && sensorView.getTag().equals(info.sensorId)) {
                    updateAxisButtons(sensorView, info.state, hasMultipleY1);
                }
            }
        }
    }

    /**
     * Moves the sensor row tagged with sensorId from the available list to position index among
     * the linked sensors, taking a neighbouring divider with it. The divider is the view after the
     * row, or the one before it if the row is last. For available [A, D, B], moving B takes D and
     * leaves [A].
     */
    public void addLinkedSensor(UUID sensorId, int index) {
        View sender = null;
        View otherSender = null;
        int count = availableViews.size();
        for (int i = 0; i < count; i++) {
            View view = availableViews.get(i);
            if (view.getTag() instanceof UUID && view.getTag().equals(sensorId)) {
                sender = view;
                int index2 = i + 1;
                if (index2 < count)
                    otherSender = availableViews.get(index2);
                else if (i > 0)
                    otherSender = availableViews.get(i - 1);
            }
        }
        // An unknown id, or one already linked, changes nothing.
        if (sender == null)
            return;

        availableViews.remove(sender);
        availableSensorsLayout.removeView(sender);
        if (otherSender != null) {
            availableViews.remove(otherSender);
            availableSensorsLayout.removeView(otherSender);
        }

        // A null neighbour means the row was the only available view.
        if (otherSender == null) {
            // соседнего разделителя нет — создаётся новый
            FragmentActivity activity = getActivity();
            if (getActivity() != null)
                otherSender = DividerFactory.createDivider(activity);
        }
        // The first linked row goes in alone, and any divider taken along is not placed.
        if (linkedViews.size() == 0 && index == 0) {
            linkedSensorsLayout.addView(sender);
            linkedViews.add(sender);
        } else {
            // For example, linked [S0, D, S1] has size 3. Index 2 gives 3 < 4, so the divider goes
            // to 3 and the row to 4, giving [S0, D, S1, D, S]. Index 1 puts the row at 2 and the
            // divider at 3, giving [S0, D, S, D, S1].
            if (linkedViews.size() < index * 2) {
                linkedSensorsLayout.addView(otherSender, index * 2 - 1);
                linkedSensorsLayout.addView(sender, index * 2);
                linkedViews.add(index * 2 - 1, otherSender);
                linkedViews.add(index * 2, sender);
            } else {
                linkedSensorsLayout.addView(sender, index * 2);
                linkedSensorsLayout.addView(otherSender, index * 2 + 1);
                linkedViews.add(index * 2, sender);
                linkedViews.add(index * 2 + 1, otherSender);
            }
        }
        // Linked rows get live axis buttons tagged with the sensor id, and their caption is drawn
        // selected.
        setupAxisButtons(sender, sensorId);
        sender.findViewById(R.id.text_sensor_caption).setSelected(true);

        // Both lists changed, so the first and last markers are recomputed for both.
        updateEdgeStyles();
    }

    public void showTitle(String text) {
        // Nothing is shown without a host. With a host, the title reads as the settings label, a
        // colon and the caption.
        if (host != null) {
            String title = ContextHelper.getInstance().getString(R.string.TOP_RIGHT_LINK_SETTINGS);
            title += ": " + text;
            ((MainActivity) host).contentTitle.setText(title);
            ((MainActivity) host).setBackButtonVisible(false);
        }
    }

    /**
     * Mirror of addLinkedSensor: moves the row back to the available list at slot index with a
     * divider, hides its axis buttons and unselects its caption.
     */
    public void removeLinkedSensor(UUID sensorId, int index) {
        View sender = null;
        View otherSender = null;
        int count = linkedViews.size();
        for (int i = 0; i < count; i++) {
            View view = linkedViews.get(i);
            if (view.getTag() instanceof UUID && view.getTag().equals(sensorId)) {
                sender = view;
                int index2 = i + 1;
                if (index2 < count)
                    otherSender = linkedViews.get(index2);
                else if (i > 0)
                    otherSender = linkedViews.get(i - 1);
            }
        }
        if (sender == null)
            return;

        linkedViews.remove(sender);
        linkedSensorsLayout.removeView(sender);
        if (otherSender != null) {
            linkedViews.remove(otherSender);
            linkedSensorsLayout.removeView(otherSender);
        }

        if (otherSender == null) {
            // соседнего разделителя нет — создаётся новый
            FragmentActivity activity = getActivity();
            if (getActivity() != null)
                otherSender = DividerFactory.createDivider(activity);
        }
        if (availableViews.size() == 0 && index == 0) {
            availableSensorsLayout.addView(sender);
            availableViews.add(sender);
        } else {
            if (availableViews.size() < index * 2) {
                availableSensorsLayout.addView(otherSender, index * 2 - 1);
                availableSensorsLayout.addView(sender, index * 2);
                availableViews.add(index * 2 - 1, otherSender);
                availableViews.add(index * 2, sender);
            } else {
                availableSensorsLayout.addView(sender, index * 2);
                availableSensorsLayout.addView(otherSender, index * 2 + 1);
                availableViews.add(index * 2, sender);
                availableViews.add(index * 2 + 1, otherSender);
            }
        }
        this.hideAxisLabels(sender);
        sender.findViewById(R.id.text_sensor_caption).setSelected(false);

        updateEdgeStyles();
    }

    /*******************************************************
     * Дополнительные
     ******************************************************/

    public final void setupAxisButtons(View sensorView, final UUID sensorId) {
        // Each of the three buttons stores the sensor id as its tag and reports its axis to the
        // presenter when clicked, through a touch area widened inside the switcher layout.
        final int addition = (int) getResources().getDimension(R.dimen.touch_delegate_offset);
        final View switcher = sensorView.findViewById(R.id.layout_axis_switcher);

        final View buttonX = sensorView.findViewById(R.id.text_axis_x);
        buttonX.setVisibility(View.VISIBLE);
        buttonX.setTag(sensorId);
        TouchDelegateGroup.expandClickArea(
            buttonX,
            switcher,
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The parent check skips clicks on a button that is no longer attached to a
                    // view group.
                    if (view.getParent() instanceof ViewGroup)
                        presenter.onSensorAxisChanged((UUID) view.getTag(), SensorState.X);
                }
            },
            addition
        );

        final View buttonY1 = sensorView.findViewById(R.id.text_axis_y1);
        buttonY1.setVisibility(View.VISIBLE);
        buttonY1.setTag(sensorId);
        TouchDelegateGroup.expandClickArea(
            buttonY1,
            switcher,
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getParent() instanceof ViewGroup)
                        presenter.onSensorAxisChanged((UUID) view.getTag(), SensorState.Y1);
                }
            },
            addition
        );

        final View buttonY2 = sensorView.findViewById(R.id.text_axis_y2);
        buttonY2.setVisibility(View.VISIBLE);
        buttonY2.setTag(sensorId);
        TouchDelegateGroup.expandClickArea(
            buttonY2,
            switcher,
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getParent() instanceof ViewGroup)
                        presenter.onSensorAxisChanged((UUID) view.getTag(), SensorState.Y2);
                }
            },
            addition
        );
    }

    /**
     * Every view in both lists, dividers included, is told whether it is first or last in its list
     * when it is a StyleableLayout; in a one-item list the only view is marked as both.
     */
    public final void updateEdgeStyles() {
        int count = linkedViews.size();
        for (int i = 0; i < count; i++) {
            View sensorView = linkedViews.get(i);
            if (sensorView instanceof StyleableLayout)
                ((StyleableLayout) sensorView).setFirst(i == 0);
            if (sensorView instanceof StyleableLayout)
                ((StyleableLayout) sensorView).setLast(i == count - 1);
        }
        count = availableViews.size();
        for (int i = 0; i < count; i++) {
            View sensorView = availableViews.get(i);
            if (sensorView instanceof StyleableLayout)
                ((StyleableLayout) sensorView).setFirst(i == 0);
            if (sensorView instanceof StyleableLayout)
                ((StyleableLayout) sensorView).setLast(i == count - 1);
        }
    }

    /**
     * X is always disabled and unselected here, and Y1 only shows selection. Y2 stays usable when
     * the link has more than one Y1 sensor or this sensor is on Y2. For example, with one Y1
     * sensor and one Y2 sensor, the Y1 row's Y2 button is disabled, while the Y2 row's Y2 button
     * is enabled and selected.
     */
    public final void updateAxisButtons(View sensorView, SensorState axis, boolean hasMultipleY1) {
        View buttonX = sensorView.findViewById(R.id.text_axis_x);
        buttonX.setEnabled(false);
        buttonX.setSelected(false);

        View buttonY1 = sensorView.findViewById(R.id.text_axis_y1);
        buttonY1.setSelected(axis == SensorState.Y1);

        View buttonY2 = sensorView.findViewById(R.id.text_axis_y2);
        if (!hasMultipleY1 && axis != SensorState.Y2) {
            buttonY2.setEnabled(false);
            buttonY2.setSelected(false);
        } else {
            buttonY2.setEnabled(true);
            buttonY2.setSelected(axis == SensorState.Y2);
        }
    }
}
