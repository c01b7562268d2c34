/*
 * Handles a click on one mode row: it asks the presenter to select this mode for the channel, then
 * clicks the channel's header so its ExpandToggleListener collapses the open list.
 */
package app.logging.ui;

import android.view.View;

import app.log.Logger;
import app.session.ChannelEntry;
import ru.rl.rl4android.ui.StyleableLayout;

public class ModeClickListener implements View.OnClickListener {
    public final LoggingSettingsFragment settings;
    public final StyleableLayout header;
    public final ChannelEntry sensor;
    public final int modeIndex;

    public ModeClickListener(LoggingSettingsFragment settings, ChannelEntry sensor, int modeIndex, StyleableLayout header) {
        this.settings = settings;
        this.sensor = sensor;
        this.modeIndex = modeIndex;
        this.header = header;
    }

    @Override
    public void onClick(View v) {
        settings.presenter.selectLoggingMode(sensor, modeIndex);
        try {
            // An error from the header's click handling is logged, not rethrown, so the mode
            // choice already made stands.
            header.callOnClick();
        } catch (Exception e) {
            Logger.logDebugThrowable(e);
        }
    }
}
