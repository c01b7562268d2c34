/*
 * Displays and edits oscilloscope settings: it inflates the settings layout, binds its views, and
 * forwards each button, switch, row and seek-bar action to the ScopeView held in presenter,
 * passing channel index 0 or 1 for per-channel actions. The presenter pushes values back through
 * the OscSettingsView methods, which pick the text views by channel index and switch to the larger
 * unit once a magnitude reaches 1000. The view fields are only assigned in onViewCreated, so the
 * show methods work only after that call, and presenter must be set before the view is created.
 * Trigger-level drags are throttled by TriggerSeekListener together with TriggerLevelPoster.
 */
package app.osc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;

import app.base.BaseFragment;
import app.theme.TextFormatter;
import app.touch.RepeatTouchListener;
import app.util.NumberUtil;
import common.util.Clock;
import ru.rl.rl4.R;

import java.util.Date;

/**
 * Holds public view references that the show methods write to; every one of them stays null until
 * onViewCreated assigns it.
 */
public class OscSettingsFragment extends BaseFragment implements OscSettingsView {

    /**
     * The show methods test channelIndex == 0 directly, so changing this value breaks which
     * channel's views they update.
     */
    public static final int DEFAULT_CHANNEL = 0;

    /**
     * Trigger readout and bar: updateTriggerSeekBar sets the bar's range and position,
     * showTriggerLevel sets the number, and user drags on the bar go to the presenter through
     * TriggerSeekListener.
     */
    public TextView textTriggerLevel;
    public AppCompatSeekBar seekTriggerLevel;

    /**
     * Time-axis scale and offset readouts, written by showTimeScale and showTimeOffset; value and
     * unit are separate views so the unit text can change without touching the number's view.
     */
    public TextView textScaleValue;
    public TextView textScaleUnit;
    public TextView textOffsetValue;
    public TextView textOffsetUnit;

    /**
     * Checking or unchecking this switch reports the new state for channel index 0 through
     * setChannelEnabled.
     */
    public SwitchCompat switchChannel1;

    public TextView textChannel1ScaleValue;
    public TextView textChannel1ScaleUnit;
    public TextView textChannel1OffsetValue;
    public TextView textChannel1OffsetUnit;
    public View layoutChannel1Offset;
    public View separatorChannel1Offset;
    public View layoutChannel1Scale;
    public View separatorChannel1Scale;
    public View layoutChannel1Color;
    public View separatorChannel1Color;
    public TextView textChannel1Color;
    /**
     * Toggling this switch calls setProbeX10 for channel index DEFAULT_CHANNEL.
     */
    public SwitchCompat switchChannel1X10;
    public View separatorChannel1X10;
    /**
     * Pressing this button calls calibrateZeroOffset for channel index DEFAULT_CHANNEL.
     */
    public Button buttonChannel1Reset;

    /**
     * Channel 2 counterparts of the channel 1 fields; their listeners pass DEFAULT_CHANNEL + 1 and
     * the show methods reach them for any index other than 0.
     */
    public SwitchCompat switchChannel2;

    public TextView textChannel2ScaleValue;
    public TextView textChannel2ScaleUnit;
    public TextView textChannel2OffsetValue;
    public TextView textChannel2OffsetUnit;
    public View layoutChannel2Offset;
    public View separatorChannel2Offset;
    public View layoutChannel2Scale;
    public View separatorChannel2Scale;
    public View layoutChannel2Color;
    public View separatorChannel2Color;
    public TextView textChannel2Color;
    public SwitchCompat switchChannel2X10;
    public View separatorChannel2X10;
    public Button buttonChannel2Reset;

    /**
     * Must be assigned before onViewCreated runs, because that method calls onReady on it directly
     * and each listener it installs dereferences it when fired.
     */
    public ScopeView presenter;

    @Override
    public void showChannelOffset(int channelIndex, double offset) {

        int unitId;
        TextView unitView;

        // The magnitude picks the unit, so a negative offset switches at the same size as a
        // positive one; the added 1e-06 lets a value that lands a hair under 1000 through
        // floating-point error still count as 1000. For offset -1500 the check sees 1500.000001,
        // so -1.5 is passed to formatRounded with 1 digit and the unit becomes volts; for 250 the
        // value stays 250 with millivolts.
        double volts = Math.abs(offset) + 1e-06;

        // Any index other than 0 writes channel 2's views, so an out-of-range index shows up on
        // channel 2 instead of being rejected.
        if (channelIndex == 0) {

            if (volts >= 1e3) {
                textChannel1OffsetValue.setText(NumberUtil.formatRounded(offset / 1000.0, 1, false));
                unitId = R.string.UNIT_VOLT;
                unitView = textChannel1OffsetUnit;
            } else {
                textChannel1OffsetValue.setText(NumberUtil.formatRounded(offset, 1, false));
                unitId = R.string.UNIT_MILLIVOLT;
                unitView = textChannel1OffsetUnit;
            }

        } else {

            if (volts >= 1e3) {
                textChannel2OffsetValue.setText(NumberUtil.formatRounded(offset / 1000.0, 1, false));
                unitId = R.string.UNIT_VOLT;
                unitView = textChannel2OffsetUnit;
            } else {
                textChannel2OffsetValue.setText(NumberUtil.formatRounded(offset, 1, false));
                unitId = R.string.UNIT_MILLIVOLT;
                unitView = textChannel2OffsetUnit;
            }

        }

        // Both branches assign unitView and unitId, so the unit text is written once here, after
        // the value, through TextFormatter.
        unitView.setText(TextFormatter.formatUnit(getString(unitId)));

    }

    @Override
    public void showChannelScale(int channelIndex, double voltsPerDiv) {

        int unitId;
        TextView unitView;

        // Same threshold as showChannelOffset, with per-division units: voltsPerDiv 500 stays 500
        // with the millivolt-per-division unit, while 2000 is passed on as 2 with
        // volt-per-division.
        double volts = Math.abs(voltsPerDiv) + 1e-06;

        if (channelIndex == 0) {

            if (volts >= 1e3) {
                textChannel1ScaleValue.setText(NumberUtil.formatRounded(voltsPerDiv / 1000.0, 1, false));
                unitId = R.string.UNIT_VOLT_PER_DIV;
                unitView = textChannel1ScaleUnit;
            } else {
                textChannel1ScaleValue.setText(NumberUtil.formatRounded(voltsPerDiv, 1, false));
                unitId = R.string.UNIT_MILLIVOLT_PER_DIV;
                unitView = textChannel1ScaleUnit;
            }

        } else {

            if (volts >= 1e3) {
                textChannel2ScaleValue.setText(NumberUtil.formatRounded(voltsPerDiv / 1000.0, 1, false));
                unitId = R.string.UNIT_VOLT_PER_DIV;
                unitView = textChannel2ScaleUnit;
            } else {
                textChannel2ScaleValue.setText(NumberUtil.formatRounded(voltsPerDiv, 1, false));
                unitId = R.string.UNIT_MILLIVOLT_PER_DIV;
                unitView = textChannel2ScaleUnit;
            }

        }

        unitView.setText(TextFormatter.formatUnit(getString(unitId)));

    }

    @Override
    public void showTimeOffset(double offset) {

        // Time values switch from microseconds to milliseconds at magnitude 1000 and keep 3
        // digits, so an offset of 1234.5 is passed on as 1.2345 with the millisecond unit and -20
        // stays -20 with microseconds.
        double time = Math.abs(offset) + 1e-06;

        int unitId;
        TextView unitView;

        if (time >= 1e3) {
            textOffsetValue.setText(NumberUtil.formatRounded(offset / 1000.0, 3, false));
            unitId = R.string.UNIT_MILLISECOND;
            unitView = textOffsetUnit;
        } else {
            textOffsetValue.setText(NumberUtil.formatRounded(offset, 3, false));
            unitId = R.string.UNIT_MICROSECOND;
            unitView = textOffsetUnit;
        }

        unitView.setText(TextFormatter.formatUnit(getString(unitId)));
    }

    @Override
    public void showTimeScale(double timePerDiv) {

        // Scale keeps 1 digit where the time offset keeps 3; 250 stays in microseconds per
        // division, 5000 is passed on as 5 in milliseconds per division.
        double time = Math.abs(timePerDiv) + 1e-06;

        int unitId;
        TextView unitView;

        if (time >= 1e3) {
            textScaleValue.setText(NumberUtil.formatRounded(timePerDiv / 1000.0, 1, false));
            unitId = R.string.UNIT_MILLISECOND_PER_DIV;
            unitView = textScaleUnit;
        } else {
            textScaleValue.setText(NumberUtil.formatRounded(timePerDiv, 1, false));
            unitId = R.string.UNIT_MICROSECOND_PER_DIV;
            unitView = textScaleUnit;
        }

        unitView.setText(TextFormatter.formatUnit(getString(unitId)));
    }

    @Override
    public void updateTriggerSeekBar(double value, double unit, double maxVolts) {
        // The bar covers maxVolts in steps of unit, with value mapped relative to the bar's lower
        // end; for maxVolts 10 and unit 0.5 the max is 20, value -5 gives progress 0, 0 gives 10
        // and 2.5 gives 15. The int casts truncate, so a positive sum between steps lands on the
        // lower step.
        seekTriggerLevel.setMax((int) (maxVolts / unit));
        // The seek bar starts at -maxVolts / 2
        seekTriggerLevel.setProgress((int) ((maxVolts / 2.0 + value) / unit));
    }

    @Override
    public void showTriggerLevel(double v) {

        // Same 1000 threshold on the magnitude, with 3 digits, so v = -2500 is passed on as -2.5;
        // only the number is set here, no unit text is written.
        double volts = Math.abs(v) + 1e-06;

        textTriggerLevel.setText(NumberUtil.formatRounded(
                volts >= 1e3 ? v / 1000.0 : v,
                3,
                false
        ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_osc_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Every listener installed below calls presenter when it fires, so presenter has to be set
        // before the user can interact with the view.
        view.findViewById(R.id.layout_trigger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onTriggerClick();
            }
        });

        // Each plus/minus button gets its own RepeatTouchListener with the same 400 and 300
        // arguments; the wrapped click listener is what forwards to the presenter each time it
        // fires.
        view.findViewById(R.id.button_offset_dec).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.decreaseOffset();
                    }
                }
        ));

        view.findViewById(R.id.button_offset_inc).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.increaseOffset();
                    }
                }
        ));

        view.findViewById(R.id.button_scale_dec).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.decreaseScale();
                    }
                }
        ));

        view.findViewById(R.id.button_scale_inc).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.increaseScale();
                    }
                }
        ));

        // Channel buttons pass DEFAULT_CHANNEL for channel 1 and DEFAULT_CHANNEL + 1 for channel
        // 2; these indices must stay in step with the channelIndex == 0 tests in the show methods.
        view.findViewById(R.id.button_channel_1_offset_dec).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.decreaseChannelOffset(DEFAULT_CHANNEL);
                    }
                }
        ));

        view.findViewById(R.id.button_channel_1_offset_inc).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.increaseChannelOffset(DEFAULT_CHANNEL);
                    }
                }
        ));

        view.findViewById(R.id.button_channel_1_scale_dec).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.decreaseChannelScale(DEFAULT_CHANNEL);
                    }
                }
        ));

        view.findViewById(R.id.button_channel_1_scale_inc).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.increaseChannelScale(DEFAULT_CHANNEL);
                    }
                }
        ));

        view.findViewById(R.id.button_channel_2_offset_dec).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.decreaseChannelOffset(DEFAULT_CHANNEL + 1);
                    }
                }
        ));

        view.findViewById(R.id.button_channel_2_offset_inc).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.increaseChannelOffset(DEFAULT_CHANNEL + 1);
                    }
                }
        ));

        view.findViewById(R.id.button_channel_2_scale_dec).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.decreaseChannelScale(DEFAULT_CHANNEL + 1);
                    }
                }
        ));

        view.findViewById(R.id.button_channel_2_scale_inc).setOnTouchListener(new RepeatTouchListener(
                400,
                300,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.increaseChannelScale(DEFAULT_CHANNEL + 1);
                    }
                }
        ));

        // The listener reaches the presenter through this fragment at the moment of each send, so
        // it uses whatever presenter holds then, not a copy taken here.
        textTriggerLevel = view.findViewById(R.id.text_trigger_level);
        seekTriggerLevel = view.findViewById(R.id.seek_trigger_level);

        seekTriggerLevel.setOnSeekBarChangeListener(new TriggerSeekListener(this));

        view.findViewById(R.id.button_gather).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.gather();
            }
        });

        textScaleValue = view.findViewById(R.id.text_scale_value);
        textScaleUnit = view.findViewById(R.id.text_scale_unit);

        textOffsetValue = view.findViewById(R.id.text_offset_value);
        textOffsetUnit = view.findViewById(R.id.text_offset_unit);

        switchChannel1 = view.findViewById(R.id.switch_channel_1);

        switchChannel1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Channel 1 enabling passes the literal 0, which matches DEFAULT_CHANNEL; the two
                // must stay equal for the enable state and the other channel 1 actions to refer to
                // the same channel.
                presenter.setChannelEnabled(0, isChecked);
            }
        });

        textChannel1ScaleValue = view.findViewById(R.id.text_channel_1_scale_value);
        textChannel1ScaleUnit = view.findViewById(R.id.text_channel_1_scale_unit);

        textChannel1OffsetValue = view.findViewById(R.id.text_channel_1_offset_value);
        textChannel1OffsetUnit = view.findViewById(R.id.text_channel_1_offset_unit);

        layoutChannel1Offset = view.findViewById(R.id.layout_channel_1_offset);
        separatorChannel1Offset = view.findViewById(R.id.view_channel_1_offset_separator);

        layoutChannel1Scale = view.findViewById(R.id.layout_channel_1_scale);
        separatorChannel1Scale = view.findViewById(R.id.view_channel_1_scale_separator);

        layoutChannel1Color = view.findViewById(R.id.layout_channel_1_color);
        layoutChannel1Color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.openChannelColor(DEFAULT_CHANNEL);
            }
        });

        separatorChannel1Color = view.findViewById(R.id.view_channel_1_color_separator);
        textChannel1Color = view.findViewById(R.id.text_channel_1_color);

        switchChannel1X10 = view.findViewById(R.id.switch_channel_1_x10);

        switchChannel1X10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                presenter.setProbeX10(DEFAULT_CHANNEL, isChecked);
            }
        });

        separatorChannel1X10 = view.findViewById(R.id.view_channel_1_x10_separator);

        buttonChannel1Reset = view.findViewById(R.id.button_channel_1_reset);
        buttonChannel1Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.calibrateZeroOffset(DEFAULT_CHANNEL);
            }
        });

        switchChannel2 = view.findViewById(R.id.switch_channel_2);

        switchChannel2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                presenter.setChannelEnabled(DEFAULT_CHANNEL + 1, isChecked);
            }
        });

        textChannel2ScaleValue = view.findViewById(R.id.text_channel_2_scale_value);
        textChannel2ScaleUnit = view.findViewById(R.id.text_channel_2_scale_unit);

        textChannel2OffsetValue = view.findViewById(R.id.text_channel_2_offset_value);
        textChannel2OffsetUnit = view.findViewById(R.id.text_channel_2_offset_unit);

        layoutChannel2Offset = view.findViewById(R.id.layout_channel_2_offset);
        separatorChannel2Offset = view.findViewById(R.id.view_channel_2_offset_separator);

        layoutChannel2Scale = view.findViewById(R.id.layout_channel_2_scale);
        separatorChannel2Scale = view.findViewById(R.id.view_channel_2_scale_separator);

        layoutChannel2Color = view.findViewById(R.id.layout_channel_2_color);
        layoutChannel2Color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.openChannelColor(DEFAULT_CHANNEL + 1);
            }
        });

        separatorChannel2Color = view.findViewById(R.id.view_channel_2_color_separator);
        textChannel2Color = view.findViewById(R.id.text_channel_2_color);

        switchChannel2X10 = view.findViewById(R.id.switch_channel_2_x10);

        switchChannel2X10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                presenter.setProbeX10(DEFAULT_CHANNEL + 1, isChecked);
            }
        });

        separatorChannel2X10 = view.findViewById(R.id.view_channel_2_x10_separator);

        buttonChannel2Reset = view.findViewById(R.id.button_channel_2_reset);
        buttonChannel2Reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.calibrateZeroOffset(DEFAULT_CHANNEL + 1);
            }
        });

        // Called last, after every view field is bound, so any show method the presenter runs from
        // onReady finds its views assigned; moving this call earlier would leave them null.
        this.presenter.onReady();
    }

    /**
     * Sends at most one trigger level per 300 ms; a value arriving in between is
     * kept as pending and sent later by {@link TriggerLevelPoster}.
     */
    static class TriggerSeekListener implements SeekBar.OnSeekBarChangeListener {

        /**
         * Used to reach the fragment's presenter at send time, both here and from
         * TriggerLevelPoster.
         */
        final OscSettingsFragment fragment;

        /**
         * -1 means nothing waits to be sent; otherwise it holds the latest progress seen inside
         * the 300 ms wait, each new move overwriting the one before. TriggerLevelPoster reads and
         * clears it.
         */
        public int pendingProgress = -1;

        /**
         * Time of the last send, set here and by TriggerLevelPoster; starting at -1 lets the first
         * drag send at once.
         */
        public long lastUpdate = -1;

        TriggerSeekListener(OscSettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Programmatic progress changes are ignored here, so setting the bar from the
            // presenter cannot loop back into setTriggerLevel.
            if (fromUser) {

                // Example: a send at t=0 with progress 10, then moves to 15 at t=100 and 20 at
                // t=200, leave only 20 pending; the poster scheduled at t=0 sends 20 around t=300
                // and schedules another check.
                long time = Clock.now();

                if (time - lastUpdate > 300) {

                    fragment.presenter.setTriggerLevel(progress);

                    lastUpdate = (new Date()).getTime();

                    // Clearing here drops any value stored before this send, since progress
                    // already carries the newest position.
                    pendingProgress = -1;

                    // The poster runs on the main looper, the same thread that delivers seek bar
                    // callbacks, so pendingProgress and lastUpdate are only read and written from
                    // that thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new TriggerLevelPoster(this), 300);

                } else {
                    pendingProgress = progress;
                }
            }
        }

        /**
         * Tracking start and stop need no handling; a value still pending when the finger lifts is
         * left to the poster already scheduled by the last send.
         */
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // do nothing
        }
    }
}
