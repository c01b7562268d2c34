/*
 * Keeps the settings screen and the manager's logging entries in step. buildSensorList turns each
 * visible channel into a row and records its views in the fragment's parallel lists; toggleLogging
 * and selectLoggingMode edit the shared entries and then restyle those recorded views by their
 * UUID tags. All state lives in LibHelper.getManager() and in the fragment, so buildSensorList
 * must run before the update methods for the lists to match the entries. saveSettings and
 * startLogging push the entries and period into the current device's data set.
 */
package app.logging.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.ble.device.BleDevice2;
import app.ble.device.CommandProtocol;
import app.core.Device;
import app.device.ContextHelper;
import app.device.LibHelper;
import app.device.manager.DeviceManager;
import app.session.ChannelEntry;
import app.session.MeasureSession;
import app.session.EntryList;
import common.factory.DividerFactory;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.StyleableLayout;

/**
 * Drives the settings screen from LibHelper.getManager().loggingEntries. The constructor links
 * itself into the fragment, so the view must be a LoggingSettingsFragment.
 */
public class LoggingSettingsPresenter implements ChartView {
    public final LoggingSettingsView view;
    /**
     * Not set here; openSamplingFrequency and startLogging call it without a null check, so it
     * must be assigned before those clicks arrive.
     */
    public Lifecycle controller;

    public LoggingSettingsPresenter(LoggingSettingsView view) {
        this.view = view;
        ((LoggingSettingsFragment) view).presenter = this;
    }

    /**
     * A channel with a non-empty visibleGroup is switched together with every channel in the same
     * group, so after the call the whole group is either logged or not.
     */
    @Override
    public void toggleLogging(ChannelEntry channel) {
        EntryList loggingEntries = LibHelper.getManager().loggingEntries;
        List<ChannelEntry> channels = loggingEntries.entries;

        // Find the selected channel's index
        int targetIndex = 0;
        for (int i = 0, len = channels.size(); i < len; i++) {
            // The passed entry's channel must be non-null; entries without a channel are skipped
            // and the match is made by UUID.
            if (channels.get(i).channel != null && channels.get(i).channel.uuid.equals(channel.channel.uuid)) {
                targetIndex = i;
                break;
            }
        }

        // Example: divider 0 or -1 gives 1; divider 2 gives 0.
        int newState = (channel.divider <= 0) ? 1 : 0;

        ChannelEntry targetChannel = loggingEntries.entries.get(targetIndex);
        if (!targetChannel.channel.config.visibleGroup.isEmpty()) {
            for (ChannelEntry ch : loggingEntries.entries) {
                if (ch.channel == null) continue;
                // Groups are compared by string equality; entries without a channel were skipped
                // just above because reading their config would throw.
                if (ch.channel.config.visibleGroup.equals(channels.get(targetIndex).channel.config.visibleGroup)) {
                    ch.divider = newState;
                }
            }
        } else {
            channels.get(targetIndex).divider = newState;
        }

        // Update the UI
        LoggingSettingsFragment fragment = (LoggingSettingsFragment) view;
        List<ChannelEntry> channelList = loggingEntries.entries;

        // Separators are looked up by the header's index. This holds because buildSensorList adds one
        // header and one separator per visible channel.
        for (int i = 0, len = fragment.sensorHeaderLayouts.size(); i < len; i++) {
            StyleableLayout header = fragment.sensorHeaderLayouts.get(i);
            for (ChannelEntry ch : channelList) {
                // The instanceof check keeps headers whose tag is not a UUID from matching; each
                // header is compared with every entry, and a match sets the selected state to
                // divider above 0, as buildSensorList does.
                if (header.getTag() instanceof UUID && ch.channel != null &&
                        header.getTag().equals(ch.channel.uuid)) {
                    header.setSelected(ch.divider > 0);
                    fragment.headerSeparators.get(i).setSelected(ch.divider > 0);
                }
            }
        }
    }

    /**
     * Sets the chosen mode on a channel and on every channel with the same non-empty muxConnect
     * string, then refreshes the mode texts, the sensor-mode icons and captions, and the selected
     * row of each mode list.
     */
    @Override
    public void selectLoggingMode(ChannelEntry channel, int modeIndex) {
        EntryList loggingEntries = LibHelper.getManager().loggingEntries;
        List<ChannelEntry> channels = loggingEntries.entries;

        // Find the selected channel's index
        int targetIndex = 0;
        for (int i = 0, len = channels.size(); i < len; i++) {
            if (channels.get(i).channel != null && channels.get(i).channel.uuid.equals(channel.channel.uuid)) {
                targetIndex = i;
                break;
            }
        }

        ChannelEntry targetChannel = loggingEntries.entries.get(targetIndex);
        // An empty muxConnect leaves the channel ungrouped, so only the matched entry changes.
        if (!targetChannel.channel.config.muxConnect.equals("")) {
            for (ChannelEntry ch : loggingEntries.entries) {
                if (ch.channel == null) continue;
                if (ch.channel.config.muxConnect.equals(channels.get(targetIndex).channel.config.muxConnect)) {
                    ch.modeIndex = modeIndex;
                }
            }
        } else {
            channels.get(targetIndex).modeIndex = modeIndex;
        }

        // Update the UI
        LoggingSettingsFragment fragment = (LoggingSettingsFragment) view;
        List<ChannelEntry> channelList = loggingEntries.entries;

        // Index i addresses sensorModeTexts, statusIcons and sensorCaptions alike, since
        // buildSensorList fills all three in the same order.
        for (int i = 0, len = fragment.sensorModeTexts.size(); i < len; i++) {
            for (ChannelEntry ch : channelList) {
                TextView textView = fragment.sensorModeTexts.get(i);
                if (textView.getTag() != null && ch.channel != null &&
                        textView.getTag().equals(ch.channel.uuid)) {
                    textView.setText(ch.getExtraText());

                    // Only channels with sensorMode set redraw the icon and caption; the icon is
                    // fetched for the entry's current name with the same second argument, 1, that
                    // buildSensorList uses.
                    if (ch.channel.config.sensorMode) {
                        // Update sensor icon
                        ImageView statusIcon = fragment.statusIcons.get(i);
                        ContextHelper context = ContextHelper.getInstance();
                        int resId = context.getSensorDrawableId(ch.getName(), 1);
                        statusIcon.setImageResource(resId);

                        // Update sensor caption
                        TextView caption = fragment.sensorCaptions.get(i);
                        caption.setText(ch.getUnit());
                    }
                }
            }
        }

        // Update the selected mode layout
        for (ChannelEntry ch : channelList) {
            if (ch.channel == null) continue;
            List<StyleableLayout> layouts = fragment.modeLayoutsBySensor.get(ch.channel.uuid);
            // Channels with a single sample have no entry in the map and are skipped.
            if (layouts != null && layouts.size() != 0) {
                // For example, modeIndex 1 on a three-mode channel selects the second row and
                // clears the first and third.
                for (int j = 0, len = layouts.size(); j < len; j++) {
                    // Only the row whose position equals modeIndex is selected. A modeIndex outside
                    // the row range selects none.
                    layouts.get(j).setSelected(j == ch.modeIndex);
                }
            }
        }
    }

    /**
     * Rebuilds the whole sensor list: it empties the container and every index list, then inflates
     * one row per visible channel, adding a toggle listener and mode rows for channels with more
     * than one sample and a status click listener for every row. The last row then gets
     * end-of-list styling. When the fragment has no activity the views are left untouched, but the
     * frequency text is still updated.
     */
    @Override
    public void buildSensorList() {
        DeviceManager deviceManager = LibHelper.getManager();
        EntryList loggingEntries = deviceManager.loggingEntries;

        LoggingSettingsFragment fragment = (LoggingSettingsFragment) view;
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            // Clear existing views
            fragment.sensorListLayout.removeAllViews();
            fragment.sensorIcons.clear();
            fragment.sensorModeTexts.clear();
            fragment.sensorCaptions.clear();
            fragment.statusIcons.clear();
            fragment.sensorHeaderLayouts.clear();
            fragment.headerSeparators.clear();
            fragment.expandButtons.clear();
            fragment.modeLayoutsBySensor.clear();

            // Passed to each ExpandToggleListener as collapsedHeight and so added to the measured
            // mode-list height.
            int separatorThickness = (int) fragment.getResources().getDimension(R.dimen.separator_thickness);
            List<ChannelEntry> channels = loggingEntries.entries;

            // Create and add sensor views for each visible channel
            for (int i = 0, len = channels.size(); i < len; i++) {
                ChannelEntry channel = channels.get(i);
                // Entries without a channel and hidden channels get no views. List indexes
                // therefore count visible channels, not entry positions.
                if (channel.channel != null && !channel.channel.config.isHidden) {

                    // Inflate sensor layout
                    ViewGroup sensorView = (ViewGroup) LayoutInflater.from(fragment.getContext())
                            .inflate(R.layout.layout_logging_settings_sensor,
                                    fragment.sensorListLayout, false);

                    // Configure sensor header
                    StyleableLayout headerLayout = sensorView.findViewById(R.id.layout_logging_sensor);
                    // A divider above 0 marks the channel as logged; the header and its separator
                    // share that selected state.
                    headerLayout.setSelected(channel.divider > 0);
                    headerLayout.setTag(channel.channel.uuid);
                    fragment.sensorHeaderLayouts.add(headerLayout);

                    View separator = sensorView.findViewById(R.id.view_header_separator);
                    separator.setSelected(channel.divider > 0);
                    fragment.headerSeparators.add(separator);

                    // Setup multiple modes if applicable
                    if (channel.getSampleCount() > 1) {
                        LinearLayout modeLayout = sensorView.findViewById(R.id.layout_mode_list);
                        ImageView toggleButton = sensorView.findViewById(R.id.button_toggle);
                        // ExpandToggleListener switches this tag to BUTTON_COLLAPSE and back on
                        // each header click.
                        toggleButton.setTag("BUTTON_EXPAND");
                        fragment.expandButtons.add(toggleButton);

                        // The header click opens and closes the mode list; ModeClickListener also
                        // triggers it after a mode is picked, so choosing a mode folds the list
                        // back.
                        headerLayout.setOnClickListener(new ExpandToggleListener(
                                fragment, modeLayout, separatorThickness, toggleButton
                        ));

                        List<String> modeNames = channel.channel.getModeNames();
                        List<StyleableLayout> modeViews = new ArrayList<>();

                        // modeNames must hold at least getSampleCount() names, since row j reads
                        // name j.
                        for (int j = 0; j < channel.getSampleCount(); j++) {
                            StyleableLayout modeView = (StyleableLayout) fragment.getLayoutInflater()
                                    .inflate(R.layout.layout_logging_settings_mode, modeLayout, false);
                            modeView.setOnClickListener(new ModeClickListener(
                                    fragment, channel, j, headerLayout
                            ));

                            TextView modeNameText = modeView.findViewById(R.id.text_mode);
                            modeNameText.setText(modeNames.get(j));

                            TextView modeNumberText = modeView.findViewById(R.id.text_mode_number);
                            // Rows are numbered from 1 for display, so row j = 0 shows the mode
                            // label followed by 1.
                            modeNumberText.setText(fragment.getString(R.string.RIGHT_LOGGING_SETTINGS_MODE) + " " + (j + 1));

                            modeLayout.addView(modeView);
                            modeViews.add(modeView);

                            modeView.setSelected(j == channel.modeIndex);

                            // Dividers go only between rows, so n rows get n - 1 dividers; 3 modes
                            // give row, divider, row, divider, row.
                            if (j < channel.getSampleCount() - 1) {
                                modeLayout.addView(DividerFactory.createDivider(activity));
                            }
                        }

                        // The stored list holds mode rows only, not dividers, so position j
                        // matches mode j in selectLoggingMode.
                        fragment.modeLayoutsBySensor.put(channel.channel.uuid, modeViews);
                    } else {
                        // A single-sample channel has no mode list, so its toggle is hidden and
                        // its header gets no click listener.
                        sensorView.findViewById(R.id.button_toggle).setVisibility(View.GONE);
                    }

                    // Configure sensor icon
                    ImageView sensorIcon = sensorView.findViewById(R.id.image_icon);
                    ContextHelper context = ContextHelper.getInstance();
                    int resId = context.getSensorDrawableId(channel.getName(), 1);
                    sensorIcon.setImageResource(resId);
                    sensorIcon.setTag(channel.channel.uuid);
                    // This image_icon view is what selectLoggingMode redraws through statusIcons at the
                    // same index.
                    fragment.statusIcons.add(sensorIcon);

                    // Configure sensor caption
                    TextView caption = sensorView.findViewById(R.id.text_sensor_caption);
                    caption.setText(channel.getUnit());
                    caption.setTag(channel.channel.uuid);
                    fragment.sensorCaptions.add(caption);

                    // Configure mode text
                    TextView modeText = sensorView.findViewById(R.id.text_mode);
                    modeText.setText(channel.getExtraText());
                    modeText.setTag(channel.channel.uuid);
                    fragment.sensorModeTexts.add(modeText);

                    // Configure status icon
                    ImageView statusIcon = sensorView.findViewById(R.id.image_status);
                    statusIcon.setTag(channel.channel.uuid);
                    // The listener holds this entry object, and toggleLogging reads its divider to
                    // choose the new state.
                    statusIcon.setOnClickListener(new StatusClickListener(fragment, channel));

                    fragment.sensorListLayout.addView(sensorView);
                }
            }

            // Handle last header styling
            if (fragment.sensorHeaderLayouts.size() > 0) {
                // The final row gets last styling and loses its separator, and if it has a mode
                // list its bottom mode row is styled as last too; ExpandToggleListener reverses
                // the header and separator parts while that list is open.
                StyleableLayout lastHeader = fragment.sensorHeaderLayouts.get(fragment.sensorHeaderLayouts.size() - 1);
                lastHeader.setLast(true);
                fragment.headerSeparators.get(fragment.headerSeparators.size() - 1).setVisibility(View.GONE);

                if (lastHeader.getTag() instanceof UUID) {
                    UUID uuid = (UUID) lastHeader.getTag();
                    List<StyleableLayout> layouts = fragment.modeLayoutsBySensor.get(uuid);
                    if (layouts != null && layouts.size() > 0) {
                        layouts.get(layouts.size() - 1).setLast(true);
                    }
                }
            }
        }

        // Update sampling frequency
        Device device = deviceManager.currentDevice;
        // The frequency text is set only for a ready device; otherwise it keeps whatever it showed
        // before.
        if (device != null && device.isReady()) {
            ContextHelper context = ContextHelper.getInstance();
            String formattedPeriod = context.formatSamplePeriod(deviceManager.loggingPeriod);
            ((LoggingSettingsFragment) view).samplingFrequencyText.setText(formattedPeriod);
        }
    }

    /**
     * Left empty; the fragment calls it at the end of onViewCreated, and the list itself is built
     * in onResume.
     */
    @Override
    public void onReady() {

    }

    @Override
    public String getTitle() {
        Device device = LibHelper.getManager().currentDevice;
        if (device == null) {
            return "";
        } else {
            return device.getCaption() + " " + device.getFormattedCode() + " - " +
                    ContextHelper.getInstance().getString(R.string.TOP_RIGHT_LOGGING_SETTINGS);
        }
    }

    @Override
    public void openSamplingFrequency() {
        controller.showLoggerSampling();
    }

    /**
     * Applies the edited entries and period to the device's data set only when the manager reports
     * the logger ready, and does nothing otherwise; a ready logger is taken to mean a current
     * device, which is used without a null check.
     */
    @Override
    public void saveSettings() {
        DeviceManager deviceManager = LibHelper.getManager();

        if (deviceManager.isLoggerReady()) {
            Device device = deviceManager.currentDevice;
            EntryList entries = deviceManager.loggingEntries;
            double period = deviceManager.loggingPeriod;
            device.dataSet.configure(entries, period);
        }
    }

    /**
     * Does what saveSettings does and then sends a two-byte command on the write characteristic;
     * the controller is told afterwards even when the logger was not ready and nothing was sent.
     */
    @Override
    public void startLogging() {
        DeviceManager deviceManager = LibHelper.getManager();
        if (deviceManager.isLoggerReady()) {
            Device device = deviceManager.currentDevice;
            MeasureSession dataSet = device.dataSet;
            EntryList entries = deviceManager.loggingEntries;
            double period = deviceManager.loggingPeriod;
            dataSet.configure(entries, period);
            // The data set must be a CommandProtocol whose writer is a BleDevice2, or these casts
            // throw ClassCastException.
            CommandProtocol protocol = (CommandProtocol) dataSet;
            ((BleDevice2) protocol.writer).routeWrite(new byte[]{10, 0}, protocol.writeUuid);
        }
        controller.onStartLogging();
    }
}
