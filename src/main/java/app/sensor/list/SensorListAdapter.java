/*
 * Binds a RecyclerView list of device channels, links, GeneratorViewHolder rows and OscViewHolder
 * rows, and shows a different set of widgets for each SensorListMode. allItems holds every known
 * SensorItem in order. updateVisibility and refreshItems copy the items that pass the current
 * mode's filters into visibleItems, keeping the allItems order, and send the matching insert,
 * change and remove notifications. onCreateViewHolder picks a holder class from the view type, and
 * onBindViewHolder looks the channel or link up again by UUID on every bind and fills the row from
 * it. Row clicks, settings buttons and on/off buttons report to the Listener with the row's UUID,
 * and setMode and addItem change item state before calling refreshItems.
 */
package app.sensor.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.bus.DeviceType;
import app.core.Channel;
import app.core.SensorConfig;
import app.device.ContextHelper;
import app.device.LibHelper;
import app.device.LinkManager;
import app.sync.DeviceEntry;
import app.gps2.GpsTracker;
import app.links.Link;
import app.theme.TextFormatter;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.ItemListWidgetTextView;
import ru.rl.rl4android.ui.ItemListWidgetView;
import common.util.Clock;
import common.enums.EnumOrdinal;

/**
 * Both item lists are public and changed in place with no lock, so code that edits visibleItems
 * directly must also send the matching RecyclerView notifications, or the adapter and the view
 * disagree about positions.
 */
public class SensorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holder for device channel rows, inflated for view type 0 from layout_sensor_list_item_rel.
     * Every widget is looked up once here, and onBindViewHolder then switches their visibility per
     * mode. A recycled holder keeps whatever the previous row left, so each bind has to set every
     * widget it uses.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        public DeviceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            itemView.findViewById(R.id.view_separator);

            titleView = itemView.findViewById(R.id.text_title);
            iconView = itemView.findViewById(R.id.image_icon);
            settingsButton = itemView.findViewById(R.id.button_settings);
            valueView = itemView.findViewById(R.id.text_value);
            valueMultilineView = itemView.findViewById(R.id.text_value_multiline);
            siView = itemView.findViewById(R.id.text_si);
            siMultilineView = itemView.findViewById(R.id.text_si_multiline);
            onOffMessageView = itemView.findViewById(R.id.text_on_off_message);
            onOffButton = itemView.findViewById(R.id.button_on_off);
            gpsLabel = itemView.findViewById(R.id.text_gps);
            gpsSignalView = itemView.findViewById(R.id.image_gps_signal);
            warningDefaultView = itemView.findViewById(R.id.image_warning_default);
            warningNoPowerView = itemView.findViewById(R.id.image_warning_no_power);
            messageView = itemView.findViewById(R.id.text_message);
            deviceView = itemView.findViewById(R.id.view_device);
            bluetoothIcon = itemView.findViewById(R.id.image_bluetooth);
            lineAndPointsView = itemView.findViewById(R.id.view_line_and_points_color);
            deviceValueView = itemView.findViewById(R.id.text_some_value);
            extraValuesLayout = itemView.findViewById(R.id.layout_extra_values);
        }

        public View rootView;
        public TextView titleView;
        public ImageView iconView;
        public ImageButton settingsButton;
        public TextView valueView;
        public TextView valueMultilineView;
        public TextView siView;
        public TextView siMultilineView;
        public TextView messageView;
        public ImageView warningDefaultView;
        public ImageView warningNoPowerView;
        public Button onOffButton;
        public ImageView gpsSignalView;
        public TextView gpsLabel;
        public TextView onOffMessageView;
        public ItemListWidgetView deviceView;
        public ImageView bluetoothIcon;
        public View lineAndPointsView;
        public ItemListWidgetTextView deviceValueView;
        public LinearLayout extraValuesLayout;
        /**
         * The value TextViews of the extra rows in extraValuesLayout, in the same order as the
         * labels they were built from. onBindViewHolder clears and refills this list together with
         * the layout, so entry k points into row k.
         */
        public List<TextView> valueViews = new ArrayList<>();
    }

    /**
     * Holder for link rows, inflated for view type 1 from layout_link_rel. The settings icon is
     * set once here because link binds never change it.
     */
    public static class LinkViewHolder extends RecyclerView.ViewHolder {

        public LinkViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            settingsButton = itemView.findViewById(R.id.button_settings);
            settingsButton.setImageResource(R.drawable.ic_sensor_settings);
            linkCaption = itemView.findViewById(R.id.text_link_caption);
            sensorCount = itemView.findViewById(R.id.text_sensor_count);

            rootView.findViewById(R.id.view_separator);
        }

        public View rootView;
        public ImageButton settingsButton;
        public TextView linkCaption;
        public TextView sensorCount;
    }

    /**
     * Per-row state that the adapter keeps apart from the channel: the UUID used to find the
     * channel or link again, the row kind, and the view flags that updateVisibility and
     * onBindViewHolder read.
     */
    public static class SensorItem {
        public SensorItem(UUID uuid, int kind) {
            this.uuid = uuid;
            this.kind = kind;
            // Items created with kind 2 start hidden, and every branch of updateVisibility
            // requires visible, so they stay out of visibleItems until a caller sets visible to
            // true.
            if (kind == 2) {
                this.visible = false;
            }
        }

        public UUID uuid;
        /**
         * Values for the extra rows, matched by index to the channel's extra labels. They are
         * drawn only when this list has exactly as many entries as the holder has value views.
         */
        public List<String> extraValues = new ArrayList<>();
        public int kind;
        /**
         * When not null, this text is shown in the value field instead of the channel's formatted
         * value. setMode sets it to the empty string on the switch from DEFAULT to EXPERIMENT.
         */
        public String label;
        public boolean selected = false;
        /**
         * In EXPERIMENT_SETTINGS only expanded items are visible, for every row kind. Other modes
         * ignore this flag.
         */
        public boolean expanded = false;
        public boolean visible = true;
        /**
         * Sets the enabled state of the on/off button on rows whose channel is in FF10 command
         * mode.
         */
        public boolean enabled = false;
    }

    /**
     * Callbacks for user actions. The adapter calls listener without a null check, so it must be
     * set before any row or button can be clicked.
     */
    public interface Listener {
        /**
         * Sent by the settings button of every row kind. The mode passed is read when the click
         * happens, not when the row was bound.
         */
        void onModeClick(SensorListMode mode, UUID id);

        /**
         * Sent by a tap on the row itself, with the UUID of the item at the holder's adapter
         * position at click time.
         */
        void onItemClick(UUID id);

        /**
         * Sent by the on/off button, which is shown only for channels in FF10 command mode.
         */
        void onPowerClick(UUID id);
    }

    /**
     * Decides which widgets each bind shows. Change it through setMode so that visibleItems is
     * filtered again for the new mode.
     */
    public SensorListMode displayMode = SensorListMode.DEFAULT;
    public Listener listener;

    /**
     * Every item in display order, hidden ones included. visibleItems is kept as an ordered
     * subsequence of this list.
     */
    public List<SensorItem> allItems = new ArrayList<>();
    /**
     * The items the RecyclerView shows. Adapter positions index this list, not allItems.
     */
    public List<SensorItem> visibleItems = new ArrayList<>();

    @Override
    public int getItemCount() {
        return this.visibleItems.size();
    }

    @Override
    public int getItemViewType(int i) {
        // The view type is the item kind passed through EnumOrdinal.of. onCreateViewHolder builds
        // holders for types 0 to 3 and throws for any other type.
        return EnumOrdinal.of(visibleItems.get(i).kind);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        // Reused for each extra row that is inflated further down.
        ViewGroup viewGroup;

        SensorItem sensorItem = visibleItems.get(i);
        // Held final so that the click listeners created in this bind report this row's UUID.
        final UUID id = sensorItem.uuid;

        switch (EnumOrdinal.of(sensorItem.kind)) {
            case 0:
                final Channel channel = LibHelper.getManager().findSensorByUuid(sensorItem.uuid);
                if (channel == null) {
                    return;
                }

                DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
                // The title is set only when it differs, which avoids a redundant setText on the
                // frequent rebinds that refresh values.
                if (!deviceViewHolder.titleView.getText().toString()
                        .equals(channel.getCaption())) {
                    deviceViewHolder.titleView.setText(channel.getCaption());
                }
                // Selection is drawn through the selected state of the root view.
                deviceViewHolder.rootView.setSelected(sensorItem.selected);

                // In the three experiment modes (EXPERIMENT, EXPERIMENT_SETTINGS and LOGGING), a
                // non-empty channel message replaces the icon. INVISIBLE rather than GONE keeps
                // the icon's space, so the title does not move.
                if ((this.displayMode == SensorListMode.EXPERIMENT ||
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                        this.displayMode == SensorListMode.LOGGING)
                        && (channel.message != null &&
                        !channel.message.isEmpty())) {
                    if (deviceViewHolder.iconView.getVisibility() !=
                            View.INVISIBLE) {
                        deviceViewHolder.iconView
                                .setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (deviceViewHolder.iconView.getVisibility() !=
                            View.VISIBLE) {
                        deviceViewHolder.iconView
                                .setVisibility(View.VISIBLE);
                    }
                    // The icon is set on every bind in this branch because a recycled holder may
                    // still show another channel's icon.
                    deviceViewHolder.iconView
                            .setImageResource(ContextHelper.getInstance()
                                    .getSensorDrawableId(channel.getIcon(), 2));
                }

                // A message on a channel whose deviceCode is not FF01 shows the general warning
                // icon. The FF01 case goes to the no-power icon in the next block, so at most one
                // of the two icons is visible.
                if ((this.displayMode == SensorListMode.EXPERIMENT ||
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                        this.displayMode == SensorListMode.LOGGING)
                        && (channel.message != null &&
                        !channel.deviceCode.equals("FF01") &&
                        !channel.message.isEmpty())) {
                    // The image is set only when the view switches from hidden to visible. Later
                    // binds reuse it.
                    if (deviceViewHolder.warningDefaultView.getVisibility() !=
                            View.VISIBLE) {
                        deviceViewHolder.warningDefaultView
                                .setVisibility(View.VISIBLE);
                        deviceViewHolder.warningDefaultView
                                .setImageResource(R.drawable
                                        .ic_warning_default);
                    }
                } else {
                    if (deviceViewHolder.warningDefaultView.getVisibility() !=
                            View.GONE) {
                        deviceViewHolder.warningDefaultView.setVisibility(View.GONE);
                    }
                }

                // Mirror of the warning block above, limited to FF01 channels, using the power
                // plug image.
                if ((this.displayMode == SensorListMode.EXPERIMENT ||
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                        this.displayMode == SensorListMode.LOGGING)
                        && (channel.message != null &&
                        channel.deviceCode.equals("FF01") &&
                        !channel.message.isEmpty())) {
                    if (deviceViewHolder.warningNoPowerView.getVisibility() !=
                            View.VISIBLE) {
                        deviceViewHolder.warningNoPowerView.setVisibility(View.VISIBLE);
                        deviceViewHolder.warningNoPowerView
                                .setImageResource(R.drawable.ic_power_plug);
                    }
                } else {
                    if (deviceViewHolder.warningNoPowerView.getVisibility() !=
                            View.GONE) {
                        deviceViewHolder.warningNoPowerView.setVisibility(View.GONE);
                    }
                }

                // The message takes the place of the value. FF01 channels get the fixed power
                // supply string, and other channels have channel.message looked up as a string
                // resource name.
                if ((this.displayMode == SensorListMode.EXPERIMENT ||
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                        this.displayMode == SensorListMode.LOGGING)
                        && (channel.message != null &&
                        !channel.message.isEmpty())) {
                    if (deviceViewHolder.messageView.getVisibility() !=
                            View.VISIBLE) {
                        deviceViewHolder.messageView.setVisibility(View.VISIBLE);
                    }
                    if (channel.deviceCode.equals("FF01")) {
                        deviceViewHolder.messageView
                                .setText(R.string.MESSAGE_CONNECT_POWER_SUPPLY);
                    } else {
                        deviceViewHolder.messageView.setText((ContextHelper
                                .getInstance().getStringByName(channel.message)));
                    }

                    // Clears any value text left by an earlier bind of this holder while the
                    // message is shown.
                    if (!deviceViewHolder.valueView.getText()
                            .toString().isEmpty()) {
                        deviceViewHolder.valueView.setText("");
                    }
                } else {
                    if (deviceViewHolder.messageView.getVisibility() !=
                            View.GONE) {
                        deviceViewHolder.messageView.setVisibility(View.GONE);
                    }
                }

                // Chooses between the single-line value, the two-line value of CD01 channels, or
                // no value. Outside the experiment modes both value views are hidden.
                if (this.displayMode == SensorListMode.EXPERIMENT ||
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                        this.displayMode == SensorListMode.LOGGING) {
                    String message = channel.message;

                    // A message or FF10 command mode hides both value views. INVISIBLE keeps their
                    // space, so the row keeps its width.
                    if ((message != null && !message.isEmpty()) || channel.isFf10CommandMode()) {
                        if (deviceViewHolder.valueView.getVisibility() !=
                                View.INVISIBLE) {
                            deviceViewHolder.valueView
                                    .setVisibility(View.INVISIBLE);
                        }
                        if (deviceViewHolder.valueMultilineView.getVisibility() !=
                                View.INVISIBLE) {
                            deviceViewHolder.valueMultilineView
                                    .setVisibility(View.INVISIBLE);
                        }
                    } else {
                        String displayValue = "";
                        if (channel.deviceCode.equals("CD01")) {
                            if (deviceViewHolder.valueView.getVisibility() !=
                                    View.INVISIBLE) {
                                deviceViewHolder.valueView
                                        .setVisibility(View.INVISIBLE);
                            }

                            if (deviceViewHolder.valueMultilineView.getVisibility() != View.VISIBLE) {
                                deviceViewHolder.valueMultilineView
                                        .setVisibility(View.VISIBLE);
                            }

                            // The two-line value needs at least six extra data entries. With fewer
                            // entries the multiline view is set to the empty string.
                            List<SensorConfig.ExtraData> extraDataList = channel.config
                                    .extraDataArray;
                            if (extraDataList.size() >= 6) {
                                // Entries 4 and 5 lose a leading minus sign and go on separate
                                // lines. For example, "-33.9" and "151.2" are passed to
                                // Clock.concat as "33.9", a newline and "151.2".
                                String value1 = extraDataList.get(4).value;
                                if (value1.startsWith("-")) {
                                    value1 = value1.substring(1);
                                }

                                String value2 = extraDataList.get(5).value;
                                if (value2.startsWith("-")) {
                                    value2 = value2.substring(1);
                                }

                                displayValue = Clock.concat(value1, "\n", value2);
                            }

                            deviceViewHolder.valueMultilineView.setText(displayValue);
                        } else {
                            if (deviceViewHolder.valueView.getVisibility() != View.VISIBLE) {
                                deviceViewHolder.valueView.setVisibility(View.VISIBLE);
                            }
                            if (deviceViewHolder.valueMultilineView.getVisibility() != View.INVISIBLE) {
                                deviceViewHolder.valueMultilineView.setVisibility(View.INVISIBLE);
                            }

                            // A non-null label is shown instead of the live value, including the
                            // empty label that setMode assigns.
                            if (sensorItem.label != null) {
                                deviceViewHolder.valueView.setText(sensorItem.label);
                            } else {
                                deviceViewHolder.valueView.setText(channel.getFormattedValue());
                            }
                        }
                    }
                } else {
                    if (deviceViewHolder.valueView.getVisibility() !=
                            View.INVISIBLE) {
                        deviceViewHolder.valueView.setVisibility(View.INVISIBLE);
                    }
                    if (deviceViewHolder.valueMultilineView.getVisibility() !=
                            View.INVISIBLE) {
                        deviceViewHolder.valueMultilineView.setVisibility(View.INVISIBLE);
                    }
                }

                // The unit area follows the value area. It is hidden when there is a message or
                // FF10 command mode in the experiment modes. Non-CD01 channels show a plain unit
                // in any mode. CD01 channels show a two-line hemisphere label in the experiment
                // modes and nothing elsewhere.
                if ((this.displayMode == SensorListMode.EXPERIMENT ||
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                        this.displayMode == SensorListMode.LOGGING) &&
                        (channel.isFf10CommandMode() ||
                                channel.message != null &&
                                        !channel.message.isEmpty())) {
                    if (deviceViewHolder.siView.getVisibility() != View.GONE) {
                        deviceViewHolder.siView.setVisibility(View.GONE);
                    }
                    if (deviceViewHolder.siMultilineView.getVisibility() !=
                            View.GONE) {
                        deviceViewHolder.siMultilineView
                                .setVisibility(View.GONE);
                    }
                } else if (!channel.deviceCode.equals("CD01")) {
                    if (deviceViewHolder.siView.getVisibility() != View.VISIBLE) {
                        deviceViewHolder.siView.setVisibility(View.VISIBLE);
                    }
                    if (deviceViewHolder.siMultilineView.getVisibility() !=
                            View.GONE) {
                        deviceViewHolder.siMultilineView
                                .setVisibility(View.GONE);
                    }

                    if (!deviceViewHolder.siView.getText().equals(channel.getSiUnitName())) {
                        deviceViewHolder.siView.setText(TextFormatter
                                .formatUnit(channel.getSiUnitName()));
                    }
                } else {
                    if (deviceViewHolder.siView.getVisibility() != View.GONE) {
                        deviceViewHolder.siView.setVisibility(View.GONE);
                    }

                    if (this.displayMode == SensorListMode.EXPERIMENT ||
                            this.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                            this.displayMode == SensorListMode.LOGGING) {
                        if (deviceViewHolder.siMultilineView.getVisibility() !=
                                View.VISIBLE) {
                            deviceViewHolder.siMultilineView
                                    .setVisibility(View.VISIBLE);
                        }
                        List<SensorConfig.ExtraData> extraDataList = channel.config.extraDataArray;
                        // Entries 0 and 1 are parsed as numbers, with a comma accepted as the
                        // decimal separator. A positive first value picks the north label and
                        // anything else, zero included, picks the south label; the second value
                        // picks east or west the same way. For example, "55,75" and "-37,6" give
                        // the north label above the west label.
                        if (extraDataList.size() >= 6) {
                            double value1 = Double.NaN;
                            double value2 = Double.NaN;
                            try {
                                value1 = Double.parseDouble(
                                        extraDataList.get(0).value.replace(",", "."));
                                value2 = Double.parseDouble(
                                        extraDataList.get(1).value.replace(",", "."));
                            } catch (Exception e) {
                                // A parse failure leaves the hemisphere labels blank, and binding
                                // continues with the widgets below.
                                app.log.Logger.logDebugThrowable(e);
                            }

                            StringBuilder hemisphereLabels = new StringBuilder((value1 > 0.0d ?
                                    ContextHelper.getInstance()
                                            .getString(R.string.GPS_NORTH_LATITUDE) :
                                    ContextHelper.getInstance()
                                            .getString(R.string.GPS_SOUTH_LATITUDE))
                                    + "\n");


                            hemisphereLabels.append(value2 > 0.0d ?
                                    ContextHelper.getInstance()
                                            .getString(R.string.GPS_EAST_LONGITUDE) :
                                    ContextHelper.getInstance()
                                            .getString(R.string.GPS_WEST_LONGITUDE));

                            // A value that failed to parse stays NaN and blanks both lines,
                            // instead of showing a label chosen from a NaN comparison.
                            deviceViewHolder.siMultilineView.setText(
                                    Double.isNaN(value1) || Double.isNaN(value2) ? ""
                                            : hemisphereLabels.toString());
                        }
                    } else {
                        if (deviceViewHolder.siMultilineView.getVisibility() !=
                                View.GONE) {
                            deviceViewHolder.siMultilineView.setVisibility(View.GONE);
                        }
                    }
                }

                // The Bluetooth icon appears only in DEFAULT mode for BLE devices. It is set on
                // every such bind, without the visibility check used elsewhere.
                if (this.displayMode == SensorListMode.DEFAULT &&
                        channel.device.type == DeviceType.BLE) {
                    deviceViewHolder.bluetoothIcon.setVisibility(View.VISIBLE);
                } else {
                    if (deviceViewHolder.bluetoothIcon.getVisibility() != View.GONE) {
                        deviceViewHolder.bluetoothIcon.setVisibility(View.GONE);
                    }
                }

                // These five settings modes reset the minimum width, the padding of one grid step
                // on each side, and the device flags. This undoes what DEFAULT or GRAPH_SETTINGS
                // binds may have left on a recycled holder.
                if (this.displayMode == SensorListMode.MODE ||
                        this.displayMode == SensorListMode.SI ||
                        this.displayMode == SensorListMode.GRAPH_SETTINGS ||
                        this.displayMode == SensorListMode.SAMPLING_FREQUENCY ||
                        this.displayMode == SensorListMode.VISIBLE_INTERVAL) {
                    deviceViewHolder.deviceValueView.setMinimumWidth(0);
                    deviceViewHolder.deviceValueView
                            .setPadding(ContextHelper.getInstance().getGridStep(), 0,
                                    ContextHelper.getInstance().getGridStep(), 0);
                    deviceViewHolder.deviceView.setIsDevice(false);
                    deviceViewHolder.deviceValueView.setIsDevice(false);
                }

                // deviceValueView shows one mode-specific value: the current mode name, the unit,
                // an empty bar slot, the sampling period, the visible interval or the device
                // caption. It is hidden for TEXT content, where there is nothing to show, and in
                // the experiment modes.
                if (displayMode == SensorListMode.MODE) {
                    // A mode name is shown only when there is a choice, meaning more than one
                    // enabled mode, and never for TEXT content.
                    if (channel.getGraphContentType() == SensorConfig.ContentType.TEXT ||
                            channel.countEnabledModes() <= 1) {
                        deviceViewHolder.deviceValueView.setText("");
                        deviceViewHolder.deviceValueView.setVisibility(View.GONE);
                    } else {
                        deviceViewHolder.deviceValueView
                                .setText(channel.getModeName(
                                        channel.config.modeIndex));
                        deviceViewHolder.deviceValueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (displayMode == SensorListMode.SI) {
                        if (channel.getGraphContentType() == SensorConfig.ContentType.TEXT
                                || channel.getSiUnitName() == null
                                || channel.getSiUnitName().isEmpty()) {
                            deviceViewHolder.deviceValueView.setVisibility(View.GONE);
                            deviceViewHolder.deviceValueView.setText("");
                        } else {
                            deviceViewHolder.deviceValueView.setVisibility(View.VISIBLE);
                            deviceViewHolder.deviceValueView.setText(
                                    TextFormatter.formatUnit(
                                            channel.getSiUnitName()));
                        }
                    } else {
                        if (displayMode == SensorListMode.GRAPH_SETTINGS) {
                            if (channel.getGraphContentType() == SensorConfig.ContentType.TEXT) {
                                deviceViewHolder.deviceValueView.setVisibility(View.GONE);
                            } else {
                                // INVISIBLE together with a minimum width reserves a column of the
                                // cached bar width in each non-TEXT row, without drawing any text.
                                deviceViewHolder.deviceValueView.setVisibility(View.INVISIBLE);
                                ContextHelper contextHelper = ContextHelper.getInstance();
                                // the bar width is read from resources once and cached
                                if (contextHelper.deviceBarWidth == 0) {
                                    contextHelper.deviceBarWidth = (int) contextHelper.application
                                            .getResources()
                                            .getDimension(R.dimen.sensor_list_device_bar_width);
                                }
                                deviceViewHolder.deviceValueView
                                        .setMinimumWidth(contextHelper.deviceBarWidth);
                            }
                            deviceViewHolder.deviceValueView.setText("");
                        } else if (this.displayMode == SensorListMode.SAMPLING_FREQUENCY) {
                            if (channel.getGraphContentType() == SensorConfig.ContentType.TEXT) {
                                deviceViewHolder.deviceValueView.setText("");
                                deviceViewHolder.deviceValueView.setVisibility(View.GONE);
                            } else {
                                deviceViewHolder.deviceValueView.setVisibility(View.VISIBLE);
                                deviceViewHolder.deviceValueView.setText(
                                        ContextHelper.getInstance().formatSamplePeriod(
                                                channel.getSamplingFrequency()));
                            }
                        } else {

                            if (this.displayMode == SensorListMode.VISIBLE_INTERVAL) {
                                if (channel.getGraphContentType() == SensorConfig.ContentType.TEXT) {
                                    deviceViewHolder.deviceValueView.setText("");
                                    deviceViewHolder.deviceValueView.setVisibility(View.GONE);
                                } else {
                                    deviceViewHolder.deviceValueView.setVisibility(View.VISIBLE);
                                    // The interval is truncated by the int cast, so 12.9 shows as
                                    // 12, a space and the formatted second unit.
                                    deviceViewHolder.deviceValueView.setText(
                                            ((int) channel.getVisibleInterval()) + " "
                                                    + TextFormatter.formatUnit(holder.itemView
                                                    .getContext().getString(R.string
                                                            .UNIT_SECOND)));
                                }
                            } else {
                                if (this.displayMode == SensorListMode.EXPERIMENT ||
                                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                                        this.displayMode == SensorListMode.LOGGING) {
                                    // The experiment modes show readings in the value views above,
                                    // so the device field is hidden there.
                                    if (deviceViewHolder.deviceValueView.getVisibility()
                                            != View.GONE) {
                                        deviceViewHolder.deviceValueView.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (this.displayMode == SensorListMode.DEFAULT) {
                                        deviceViewHolder.deviceValueView.setMinimumWidth(0);
                                        deviceViewHolder.deviceValueView.setVisibility(View.VISIBLE);

                                        // Captions longer than ten characters are cut to ten and
                                        // followed by an ellipsis. A 14-character caption shows
                                        // its first 10 characters plus "…", while a 10-character
                                        // caption is kept whole.
                                        String device1 =
                                                channel.device.getCaption();
                                        if (device1.length() > 10) {
                                            device1 =
                                                    device1.substring(0, 10) + "…";
                                        }
                                        deviceViewHolder.deviceValueView.setText(device1);

                                        // BLE devices get three grid steps of left padding instead
                                        // of one. The right padding stays one grid step for every
                                        // device type.
                                        if (channel.device.type == DeviceType.BLE) {
                                            ContextHelper contextHelper = ContextHelper.getInstance();
                                            // getGridStep() fills in the cached grid step when it is not set yet
                                            if (contextHelper.cachedGridStep == -1) {
                                                contextHelper.getGridStep();
                                            }
                                            deviceViewHolder.deviceValueView
                                                    .setPadding(
                                                            contextHelper.cachedGridStep * 3,
                                                            0,
                                                            ContextHelper.getInstance().getGridStep(), 0);
                                        } else {
                                            deviceViewHolder.deviceValueView
                                                    .setPadding(
                                                            ContextHelper
                                                                    .getInstance().getGridStep(),
                                                            0,
                                                            ContextHelper.getInstance().getGridStep(), 0);
                                        }
                                        // The device and BLE flags are set on both widgets on
                                        // every DEFAULT bind, because the settings modes above set
                                        // the device flag to false on holders that may be recycled
                                        // here.
                                        deviceViewHolder.deviceView.setIsDevice(true);
                                        deviceViewHolder.deviceValueView.setIsDevice(true);

                                        if (channel.device.type == DeviceType.BLE) {
                                            deviceViewHolder.deviceView.setIsBle(true);
                                            deviceViewHolder.deviceValueView.setIsBle(true);
                                        } else {
                                            deviceViewHolder.deviceView.setIsBle(false);
                                            deviceViewHolder.deviceValueView.setIsBle(false);
                                        }

                                    }
                                }
                            }
                        }
                    }
                }

                // Extra rows exist only in the experiment modes and only when the channel reports
                // extra labels. Otherwise any rows and value views from an earlier bind are
                // removed.
                if (this.displayMode == SensorListMode.EXPERIMENT ||
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                        this.displayMode == SensorListMode.LOGGING) {
                    List<String> extraLabels = channel.getExtraLabels();
                    if (extraLabels.size() > 0) {
                        // Rows are rebuilt when their count or any of their captions differs from
                        // the labels.
                        if (deviceViewHolder.extraValuesLayout.getChildCount() != extraLabels.size()
                                || !captionsMatch(deviceViewHolder.extraValuesLayout, extraLabels)) {
                            deviceViewHolder.extraValuesLayout.removeAllViews();
                            deviceViewHolder.valueViews.clear();

                            // If no inflater service is returned, the layout and valueViews stay
                            // empty. Only an empty extraValues list then passes the size check
                            // below.
                            LayoutInflater layoutInflater = (LayoutInflater) deviceViewHolder.rootView.getContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if (layoutInflater != null) {
                                for (String label : extraLabels) {
                                    // A null or empty label gets the message row layout and no
                                    // caption text. captionsMatch reads such a row as an empty
                                    // caption unless the layout sets one.
                                    if (label == null || label.isEmpty()) {
                                        viewGroup = (ViewGroup) layoutInflater.inflate(R.layout
                                                        .layout_item_extra_message,
                                                deviceViewHolder.extraValuesLayout, false);
                                    } else {
                                        viewGroup = (ViewGroup) layoutInflater.inflate(R.layout
                                                        .layout_item_extra_value,
                                                deviceViewHolder.extraValuesLayout, false);
                                        TextView captionView = viewGroup.findViewById(R.id
                                                .text_caption);
                                        captionView.setText(label);
                                    }

                                    deviceViewHolder.extraValuesLayout.addView(viewGroup);
                                    // Each row adds its text_value view in label order, so entry k
                                    // of valueViews belongs to label k.
                                    deviceViewHolder.valueViews.add(viewGroup.findViewById(R.id
                                            .text_value));
                                }
                            }
                        }
                        // Values are written only when their count equals the number of value
                        // views. A mismatch leaves the previous texts in place until a later bind.
                        List<String> extraValues = sensorItem.extraValues;
                        if (extraValues != null &&
                                extraValues.size() == deviceViewHolder.valueViews.size()) {
                            for (int i2 = 0; i2 < sensorItem.extraValues.size(); i2++) {
                                TextView valueText = deviceViewHolder.valueViews.get(i2);
                                String value = sensorItem.extraValues.get(i2);
                                // Values starting with MESSAGE are string resource names resolved
                                // through getStringByName. All other values go through
                                // TextFormatter.formatValue.
                                if (value.startsWith("MESSAGE")) {
                                    valueText.setText(ContextHelper
                                            .getInstance().getStringByName(value));
                                } else {
                                    valueText.setText(TextFormatter.formatValue(value));
                                }

                            }
                        }
                    } else {
                        if (deviceViewHolder.extraValuesLayout.getChildCount() != 0) {
                            deviceViewHolder.extraValuesLayout.removeAllViews();
                        }
                        if (deviceViewHolder.valueViews.size() != 0) {
                            deviceViewHolder.valueViews.clear();
                        }
                    }
                } else {
                    if (deviceViewHolder.extraValuesLayout.getChildCount() != 0) {
                        deviceViewHolder.extraValuesLayout.removeAllViews();
                    }
                    if (deviceViewHolder.valueViews.size() != 0) {
                        deviceViewHolder.valueViews.clear();
                    }
                }

                // The line and point preview exists only in GRAPH_SETTINGS mode.
                if (this.displayMode == SensorListMode.GRAPH_SETTINGS) {
                    if (deviceViewHolder.lineAndPointsView.getVisibility() != View.VISIBLE) {
                        deviceViewHolder.lineAndPointsView.setVisibility(View.VISIBLE);
                    }
                    LayerDrawable lineAndPointsDrawable = null;
                    // The point size picks a drawable: above 0 up to 6 is small, above 6 up to 8
                    // is medium, above 8 up to 10 is large, and above 11 is extra large. For
                    // example, a size of 8 gives the medium point.
                    if (channel.config.pointSize > 0 &&
                            channel.config.pointSize <= 6) {
                        lineAndPointsDrawable = (LayerDrawable) AppCompatResources.getDrawable(
                                ContextHelper.getInstance().application,
                                R.drawable.layer_line_and_small_point);
                    } else if (channel.config.pointSize > 6 &&
                            channel.config.pointSize <= 8) {
                        lineAndPointsDrawable = (LayerDrawable) AppCompatResources.getDrawable(
                                ContextHelper.getInstance().application,
                                R.drawable.layer_line_and_medium_point);
                    } else if (channel.config.pointSize > 8 &&
                            channel.config.pointSize <= 10) {
                        lineAndPointsDrawable = (LayerDrawable) AppCompatResources.getDrawable(
                                ContextHelper.getInstance().application,
                                R.drawable.layer_line_and_large_point);
                    } else if (channel.config.pointSize > 11) {
                        lineAndPointsDrawable = (LayerDrawable) AppCompatResources.getDrawable(
                                ContextHelper.getInstance().application,
                                R.drawable.layer_line_and_extra_large_point);
                    }

                    if (lineAndPointsDrawable == null) {
                        return;
                    } else {
                        // The line layer is a RotateDrawable wrapping a GradientDrawable, whose
                        // stroke takes the configured line thickness and the channel's line color.
                        GradientDrawable color2 = (GradientDrawable) ((RotateDrawable) lineAndPointsDrawable
                                .findDrawableByLayerId(R.id.item_line_color)).getDrawable();
                        if (color2 != null) {
                            color2.setStroke(channel.config.lineThickness,
                                    channel.getLineColor());
                        }

                        GradientDrawable color1 = (GradientDrawable) lineAndPointsDrawable
                                .findDrawableByLayerId(R.id.item_point_color);

                        // The point fill is transparent (0) unless showPoints is set.
                        color1.setColor(channel.config.showPoints ? channel.getPointColor() : 0);

                        deviceViewHolder.lineAndPointsView.setBackground(lineAndPointsDrawable);
                    }
                } else {
                    if (deviceViewHolder.lineAndPointsView.getVisibility() != View.GONE) {
                        deviceViewHolder.lineAndPointsView.setVisibility(View.GONE);
                    }
                }

                // The settings button shows in the experiment modes, except in FF10 command mode
                // and on CD01 rows, and is drawn selected in EXPERIMENT_SETTINGS. In all other
                // cases INVISIBLE keeps its space.
                if ((this.displayMode == SensorListMode.EXPERIMENT ||
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                        this.displayMode == SensorListMode.LOGGING) &&
                        !channel.isFf10CommandMode() && !channel.deviceCode.equals("CD01")) {
                    if (deviceViewHolder.settingsButton.getVisibility() != View.VISIBLE) {
                        deviceViewHolder.settingsButton.setVisibility(View.VISIBLE);
                    }
                    deviceViewHolder.settingsButton
                            .setSelected(this.displayMode == SensorListMode.EXPERIMENT_SETTINGS);
                    // A new listener is set on every bind so that the captured id matches the row
                    // now in this holder.
                    deviceViewHolder.settingsButton
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    SensorListAdapter.this.listener
                                            .onModeClick(SensorListAdapter.this.displayMode, id);
                                }
                            });
                } else {
                    if (deviceViewHolder.settingsButton.getVisibility() !=
                            View.INVISIBLE) {
                        deviceViewHolder.settingsButton
                                .setVisibility(View.INVISIBLE);
                    }
                }

                // The on/off button and its status message appear only in the experiment modes,
                // and only for channels in FF10 command mode.
                if ((this.displayMode == SensorListMode.EXPERIMENT ||
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS ||
                        this.displayMode == SensorListMode.LOGGING) &&
                        channel.isFf10CommandMode()) {

                    if (deviceViewHolder.onOffButton.getVisibility() != View.VISIBLE) {
                        deviceViewHolder.onOffButton.setVisibility(View.VISIBLE);
                    }

                    if (deviceViewHolder.onOffMessageView.getVisibility() != View.VISIBLE) {
                        deviceViewHolder.onOffMessageView.setVisibility(View.VISIBLE);
                    }

                    deviceViewHolder.onOffButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            SensorListAdapter.this.listener.onPowerClick(id);
                        }
                    });

                    int onOffStatusIndex;
                    // The status index is 2 when the last display value is exactly 0.0 and 1 when
                    // it is exactly 1.0. For any other display value it is 3 while lastValue is a
                    // number, and 4 when lastValue is NaN.
                    if (channel.lastDisplayValue == 0.0) {
                        onOffStatusIndex = 2;
                    } else if (channel.lastDisplayValue == 1.0) {
                        onOffStatusIndex = 1;
                    } else if (!Double.isNaN(channel.lastValue)) {
                        onOffStatusIndex = 3;
                    } else {
                        onOffStatusIndex = 4;
                    }

                    // The status index is passed through EnumOrdinal.of before the switch. A result
                    // outside cases 0–3 leaves the button and message texts unchanged.
                    switch (EnumOrdinal.of(onOffStatusIndex)) {
                        case 0:
                            deviceViewHolder.onOffButton.setText(R.string.ON_OFF_DEVICE_TURN_OFF);
                            deviceViewHolder.onOffMessageView
                                    .setText(R.string.ON_OFF_DEVICE_TURNED_ON);
                            deviceViewHolder.onOffMessageView.setSelected(false);
                            break;
                        case 1:
                            deviceViewHolder.onOffButton.setText(R.string.ON_OFF_DEVICE_TURN_ON);
                            deviceViewHolder.onOffMessageView
                                    .setText(R.string.ON_OFF_DEVICE_TURNED_OFF);
                            deviceViewHolder.onOffMessageView.setSelected(false);
                            break;
                        case 2:
                            deviceViewHolder.onOffButton
                                    .setText(R.string.ON_OFF_DEVICE_TURN_ON_OFF);
                            deviceViewHolder.onOffMessageView
                                    .setText(R.string.ON_OFF_DEVICE_ERROR);
                            deviceViewHolder.onOffMessageView.setSelected(true);
                            break;
                        case 3:
                            deviceViewHolder.onOffButton.setText(R.string.ON_OFF_DEVICE_TURN_OFF);
                            deviceViewHolder.onOffMessageView.setText("");
                            deviceViewHolder.onOffMessageView.setSelected(false);
                            break;
                    }
                    // The button's enabled state comes from the item's enabled flag, whatever the
                    // status.
                    deviceViewHolder.onOffButton.setEnabled(sensorItem.enabled);
                } else {

                    if (deviceViewHolder.onOffMessageView.getVisibility() != View.GONE) {
                        deviceViewHolder.onOffMessageView.setVisibility(View.GONE);
                    }

                    if (deviceViewHolder.onOffButton.getVisibility() != View.GONE) {
                        deviceViewHolder.onOffButton.setVisibility(View.GONE);
                    }
                }

                // CD01 rows show the GPS label and the signal icon in every mode.
                if (channel.deviceCode.equals("CD01")) {
                    if (deviceViewHolder.gpsLabel.getVisibility() != View.VISIBLE) {
                        deviceViewHolder.gpsLabel.setVisibility(View.VISIBLE);
                    }
                    if (deviceViewHolder.gpsSignalView.getVisibility() != View.VISIBLE) {
                        deviceViewHolder.gpsSignalView.setVisibility(View.VISIBLE);
                    }
                    GpsTracker gpsInfo = GpsTracker.getInstance();
                    int quality;
                    // fixQuality is read under the tracker's lock, and only the local copy is used
                    // for the switch.
                    synchronized (gpsInfo.lock) {
                        quality = gpsInfo.fixQuality;
                    }

                    // Results 0, 1 and 2 pick the red, orange and green signal images. Any other
                    // result keeps the previous image.
                    switch (EnumOrdinal.of(quality)) {
                        case 0:
                            deviceViewHolder.gpsSignalView.setImageResource(R.drawable.ic_signal_red);
                            break;
                        case 1:
                            deviceViewHolder.gpsSignalView
                                    .setImageResource(R.drawable.ic_signal_orange);
                            break;
                        case 2:
                            deviceViewHolder.gpsSignalView
                                    .setImageResource(R.drawable.ic_signal_green);
                            break;
                    }
                } else {

                    if (deviceViewHolder.gpsLabel.getVisibility() != View.GONE) {
                        deviceViewHolder.gpsLabel.setVisibility(View.GONE);
                    }
                    if (deviceViewHolder.gpsSignalView.getVisibility() != View.GONE) {
                        deviceViewHolder.gpsSignalView.setVisibility(View.GONE);
                    }
                }
                return;
            case 1:
                // Link rows are looked up in LinkManager rather than in the channel manager.
                final Link link = LinkManager.getInstance().findLink(sensorItem.uuid);
                if (link == null) {
                    return;
                }
                LinkViewHolder linkViewHolder = (LinkViewHolder) holder;
                linkViewHolder.linkCaption.setText(link.title);
                linkViewHolder.rootView.setSelected(sensorItem.selected);
                // The result of formatLinkCount for the sensor count is used as the format
                // pattern, with the same count as its argument.
                linkViewHolder.sensorCount.setText(String.format(
                        ContextHelper.getInstance().formatLinkCount(link.sensors.size()),
                        link.sensors.size())
                );
                linkViewHolder.settingsButton.setVisibility(View.VISIBLE);
                linkViewHolder.settingsButton
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                SensorListAdapter.this.listener.onModeClick(
                                        SensorListAdapter.this.displayMode,
                                        id
                                );
                            }
                        });
                linkViewHolder.settingsButton.setSelected(
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS);
                return;

            case 2:
                final Channel channel1 = LibHelper.getManager().findSensorByUuid(sensorItem.uuid);
                if (channel1 == null) {
                    return;
                }
                GeneratorViewHolder generatorViewHolder = (GeneratorViewHolder) holder;
                generatorViewHolder.titleView.setText(channel1.getCaption());
                generatorViewHolder.iconView
                        .setImageResource(ContextHelper.getInstance()
                                .getSensorDrawableId(channel1.getIcon(), 2));
                generatorViewHolder.rootView.setSelected(sensorItem.selected);

                // only the modes at ordinals 6 to 8 offer the settings button
                int generatorModeOrdinal = this.displayMode.ordinal();
                if (generatorModeOrdinal != 6 && generatorModeOrdinal != 7 && generatorModeOrdinal != 8) {
                    // Generator rows hide the button with INVISIBLE, which keeps its space, while
                    // OscViewHolder rows below use GONE.
                    generatorViewHolder.settingsButton.setVisibility(View.INVISIBLE);
                } else {
                    generatorViewHolder.settingsButton.setVisibility(View.VISIBLE);
                    generatorViewHolder.settingsButton
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    SensorListAdapter.this.listener
                                            .onModeClick(SensorListAdapter.this.displayMode, id);
                                }
                            });
                }
                // The selected state is set in every mode, including while the button is hidden.
                generatorViewHolder.settingsButton
                        .setSelected(this.displayMode == SensorListMode.EXPERIMENT_SETTINGS);
                return;

            case 3:
                final Channel channel2 = LibHelper.getManager().findSensorByUuid(sensorItem.uuid);
                if (channel2 == null) {
                    return;
                }
                OscViewHolder oscViewHolder = (OscViewHolder) holder;
                oscViewHolder.titleView.setText(channel2.getCaption());
                oscViewHolder.rootView.setSelected(sensorItem.selected);
                oscViewHolder.iconView.setImageResource(ContextHelper.getInstance()
                        .getSensorDrawableId(channel2.getIcon(), 2));
                // only the modes at ordinals 6 to 8 offer the settings button
                int oscModeOrdinal = SensorListAdapter.this.displayMode.ordinal();
                if (oscModeOrdinal != 6 && oscModeOrdinal != 7 && oscModeOrdinal != 8) {
                    oscViewHolder.settingsButton.setVisibility(View.GONE);
                } else {
                    oscViewHolder.settingsButton.setVisibility(View.VISIBLE);
                    oscViewHolder.settingsButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            SensorListAdapter.this.listener
                                    .onModeClick(SensorListAdapter.this.displayMode, id);
                        }
                    });
                }
                oscViewHolder.settingsButton.setSelected(SensorListAdapter.this.displayMode == SensorListMode.EXPERIMENT_SETTINGS);
                return;
            // Any other case leaves the holder as it was.
            default:
        }
    }

    /**
     * Compares each label with the caption of the row at the same index, treating a null label and
     * a row without a caption view as the empty string. The caller checks the child count first,
     * so every index read here exists.
     */
    private static boolean captionsMatch(LinearLayout layout, List<String> labels) {
        for (int k = 0; k < labels.size(); k++) {
            String label = labels.get(k) == null ? "" : labels.get(k);
            TextView captionView = layout.getChildAt(k).findViewById(R.id.text_caption);
            String caption = captionView == null ? "" : captionView.getText().toString();
            if (!caption.equals(label)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Switching from DEFAULT to EXPERIMENT sets every item's label to the empty string, so the
     * value views show that label instead of the formatted value. The new mode is stored before
     * refreshItems, so the visibility rules use it.
     */
    public void setMode(SensorListMode sensorListMode) {
        if (this.displayMode == SensorListMode.DEFAULT &&
                sensorListMode == SensorListMode.EXPERIMENT) {
            for (SensorItem sensorItem : this.allItems) {
                sensorItem.label = "";
            }
        }

        this.displayMode = sensorListMode;
        refreshItems();
    }

    /**
     * Marks items whose UUID is in the list as selected and all others as not selected. With z
     * false no notification is sent, so rows show the change only at their next bind.
     */
    public void updateSelection(List<UUID> list, boolean z) {
        for (SensorItem sensorItem : this.allItems) {
            sensorItem.selected = list.contains(sensorItem.uuid);
        }

        if (z) {
            refreshItems();
        }
    }

    /**
     * Linear scan of allItems, hidden items included.
     */
    public final boolean hasItem(UUID uuid) {
        for (SensorItem sensorItem : this.allItems) {
            if (sensorItem.uuid.equals(uuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear scan of allItems; addItem uses it to ignore an entry whose id is already present.
     */
    public boolean containsItem(UUID uuid) {
        for (SensorItem sensorItem : this.allItems) {
            if (sensorItem.uuid.equals(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the adapter position of the item with this id, or -1 when it is not currently shown.
     */
    public int indexOfVisible(UUID id) {
        for (int i = 0; i < visibleItems.size(); i++) {
            if (visibleItems.get(i).uuid.equals(id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Decides whether one item should be shown in the current mode and brings visibleItems and the
     * RecyclerView in line. A newly visible item is inserted, an item already shown is rebound,
     * and an item that should be hidden is removed.
     */
    public void updateVisibility(SensorItem sensorItem) {
        boolean visible = false;
        int index = indexOfVisible(sensorItem.uuid);

        switch (EnumOrdinal.of(sensorItem.kind)) {
            case 0:
                Channel channel = LibHelper.getManager().findSensorByUuid(sensorItem.uuid);
                // Device rows need a channel that exists, is visible and not hidden in its config,
                // and an item marked visible. LOGGING also requires the channel's device to be the
                // manager's current device, compared by reference, and EXPERIMENT_SETTINGS
                // requires the item to be expanded.
                if (channel == null || !channel.config.isVisible || channel.config.isHidden ||
                        !sensorItem.visible || this.displayMode == SensorListMode.LOGGING &&
                        LibHelper.getManager().currentDevice != channel.device ||
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS &&
                                !sensorItem.expanded) {
                    break;
                }
                visible = true;
                break;
            case 1:
                // Link rows need only the item's visible flag and, in EXPERIMENT_SETTINGS, the
                // expanded flag.
                if (sensorItem.visible && (this.displayMode !=
                        SensorListMode.EXPERIMENT_SETTINGS || sensorItem.expanded)) {
                    visible = true;
                    break;
                }
                visible = false;
                break;
            case 2:
            case 3:
                Channel channel2 =
                        LibHelper.getManager().findSensorByUuid(sensorItem.uuid);
                // These rows follow the device rules but ignore isHidden and are never shown in
                // LOGGING.
                if (channel2 == null || !channel2.config.isVisible || !sensorItem.visible ||
                        this.displayMode == SensorListMode.LOGGING ||
                        this.displayMode == SensorListMode.EXPERIMENT_SETTINGS && !sensorItem.expanded
                ) {
                    visible = false;
                    break;
                }
                visible = true;
                break;
            default:
                visible = false;
                break;
        }

        if (visible) {
            if (index < 0) {
                // insert right after the nearest preceding item that is already visible
                int itemIndex = -1;
                int size = allItems.size();
                for (int i = 0; i < size; i++) {
                    if (allItems.get(i).uuid.equals(sensorItem.uuid)) {
                        itemIndex = i;
                        break;
                    }
                }

                // Walks back from the item's place in allItems to the nearest earlier visible item
                // and inserts just after it, or at position 0 when there is none. For example,
                // with allItems A, B, C and visibleItems A, C, making B visible finds A at
                // position 0 and inserts B at 1. An item missing from allItems has index -1 and
                // goes to position 0.
                int position = itemIndex - 1;
                int position2 = 0;
                while (true) {
                    if (position < 0) {
                        break;
                    }
                    int indexOfVisible = indexOfVisible(this.allItems.get(position).uuid);
                    if (indexOfVisible > -1) {
                        position2 = indexOfVisible + 1;
                        break;
                    }
                    position--;
                }

                visibleItems.add(position2, sensorItem);
                notifyItemInserted(position2);
                return;
            }
            // An item already shown is rebound so its row reflects the latest channel state.
            notifyItemChanged(index);
        } else if (index > -1) {
            visibleItems.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Runs updateVisibility over allItems in order and sends one notification per changed,
     * inserted or removed row. Each insert looks for earlier visible items, so processing in order
     * keeps visibleItems in the order of allItems.
     */
    public void refreshItems() {
        for (SensorItem sensorItem : allItems) {
            updateVisibility(sensorItem);
        }
    }

    /**
     * Adds an item for the entry's deviceId unless one already exists. Role 3 becomes a kind 3
     * item and role 4 a kind 4 item, both placed first, and any other role becomes a kind 1 item
     * placed last. refreshItems then shows the item if the mode allows it.
     */
    public void addItem(DeviceEntry deviceEntry) {
        if (!containsItem(deviceEntry.deviceId)) {
            int i = deviceEntry.role;
            if (i == 3) {
                this.allItems.add(0, new SensorItem(deviceEntry.deviceId, 3));
            } else if (i != 4) {
                this.allItems.add(new SensorItem(deviceEntry.deviceId, 1));
            } else {
                this.allItems.add(0, new SensorItem(deviceEntry.deviceId, 4));
            }
            refreshItems();
        }
    }

    /**
     * Holder for view type 2 rows, inflated from layout_list_item_generator, with only a title, an
     * icon and a settings button.
     */
    public static class GeneratorViewHolder extends RecyclerView.ViewHolder {
        public GeneratorViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            iconView = itemView.findViewById(R.id.image_icon);
            settingsButton = itemView.findViewById(R.id.button_settings);
            titleView = itemView.findViewById(R.id.text_title);
        }

        public View rootView;
        public TextView titleView;
        public ImageView iconView;
        public ImageButton settingsButton;
    }

    /**
     * Holder for view type 3 rows, inflated from layout_list_item_osc, with the same widgets as
     * GeneratorViewHolder.
     */
    public static class OscViewHolder extends RecyclerView.ViewHolder {
        public OscViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            itemView.findViewById(R.id.view_separator);
            settingsButton = itemView.findViewById(R.id.button_settings);
            titleView = itemView.findViewById(R.id.text_title);
            iconView = itemView.findViewById(R.id.image_icon);
        }

        public View rootView;
        public TextView titleView;
        public ImageView iconView;
        public ImageButton settingsButton;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Maps view types 0 to 3 to their holder classes. Any other type reaches the
        // RuntimeException below, so every type getItemViewType can return must be handled here.
        if (viewType == 1) {
            viewHolder = new LinkViewHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_link_rel, parent, false));
        } else if (viewType == 0) {
            viewHolder = new DeviceViewHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_sensor_list_item_rel, parent, false));
        } else if (viewType == 2) {
            viewHolder = new GeneratorViewHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_generator, parent, false));
        } else if (viewType == 3) {
            viewHolder = new OscViewHolder((ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item_osc, parent, false));
        }
        if (viewHolder != null) {
            final RecyclerView.ViewHolder finalViewHolder = viewHolder;
            // One row click listener per holder, created here rather than in bind, which reads the
            // position when the click happens.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    int position = finalViewHolder.getAdapterPosition();
                    // -1 means the holder has no adapter position, for example while it is being
                    // removed, and the click is then dropped.
                    if (position != -1) {
                        SensorListAdapter.this.listener
                                .onItemClick(SensorListAdapter.this.visibleItems.get(position).uuid);
                    }
                }
            });
            return viewHolder;
        }
        throw new RuntimeException("Wrong list type");
    }

    /**
     * Starts with empty item lists. Items arrive through addItem, or by filling allItems and
     * calling refreshItems.
     */
    public SensorListAdapter(SensorListMode displayMode, Listener listener) {
        this.displayMode = displayMode;
        this.listener = listener;
    }
}
