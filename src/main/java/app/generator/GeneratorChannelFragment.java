/*
 * Builds the settings screen for one generator channel: four waveform tiles plus, for each of
 * seven parameters, a seek bar paired with an edit field, both keyed by a parameter code ending in
 * the channel number. onViewCreated fills the widget maps and row list, then calls
 * presenter.onReady, which calls bindSlider per code; that order matters because bindSlider
 * silently does nothing for a code not yet in the maps. Each slider's tag array {min, scale,
 * decimals, tracking flag} is shared state the presenter reads when applying incoming values. User
 * edits go out through presenter.setChannelValue, and incoming values come back in through
 * setSliderValue.
 */
package app.generator;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import app.base.BaseFragment;
import app.loop.BackPressListener;
import app.loop.BinderReceiver;
import app.loop.MainLoop;
import app.log.Logger;
import app.util.NumberUtil;
import ru.rl.rl4.R;
import ru.rl.rl4android.ui.RlEditText;

public class GeneratorChannelFragment extends BaseFragment implements GeneratorChannelView {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Three entries per parameter (header layout, seek bar, separator) in the fixed order voltage,
     * amplitude, min level, max level, frequency, phase, duty cycle; the presenter shows or hides
     * them by group position, so the add order below must not change.
     */
    public List<View> channelRows = new ArrayList();
    public GeneratorChannelPresenter presenter;
    public BackPressListener navigator;
    /**
     * Keyed by parameter code such as "U_o1"; only codes for this fragment's channel are ever
     * added, so lookups for the other channel return null.
     */
    public Map<String, AppCompatSeekBar> sliders = new HashMap<>();
    public TextView titleView;
    /**
     * Same keys as sliders; a code is usable only when both maps hold it.
     */
    public Map<String, RlEditText> valueEditors = new HashMap<>();
    /**
     * Tiles in waveform order, so a tile's list position equals the waveform type it sends and the
     * index highlightWaveform selects.
     */
    public List<View> waveformViews = new ArrayList();

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_generator_channel, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        int[] waveformLayouts = {R.id.layout_waveform_constant_voltage, R.id.layout_waveform_sine, R.id.layout_waveform_square, R.id.layout_waveform_sawtooth};
        // Each type equals its array position, keeping the sent waveform type and the tile's
        // position in waveformViews in step.
        int[] waveformTypes = {0, 1, 2, 3};
        for (int i = 0; i < waveformLayouts.length; i++) {
            View layout = view.findViewById(waveformLayouts[i]);
            // Copied into a final local so each anonymous listener captures its own tile's type.
            final int waveformType = waveformTypes[i];
            layout.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    GeneratorChannelFragment.this.presenter.setWaveform(waveformType);
                }
            });
            this.waveformViews.add(layout);
        }
        // Reads presenter here, so the presenter constructor must have run before the view is
        // created.
        if (this.presenter.getChannelNumber() == 1) {
            this.sliders.put("U_o1", (AppCompatSeekBar) view.findViewById(R.id.seek_voltage));
            this.valueEditors.put("U_o1", (RlEditText) view.findViewById(R.id.edit_voltage));
            this.sliders.put("U_A1", (AppCompatSeekBar) view.findViewById(R.id.seek_amplitude));
            this.valueEditors.put("U_A1", (RlEditText) view.findViewById(R.id.edit_amplitude));
            this.sliders.put("U_L1", (AppCompatSeekBar) view.findViewById(R.id.seek_min_level_voltage));
            this.valueEditors.put("U_L1", (RlEditText) view.findViewById(R.id.edit_min_level_voltage));
            this.sliders.put("U_H1", (AppCompatSeekBar) view.findViewById(R.id.seek_max_level_voltage));
            this.valueEditors.put("U_H1", (RlEditText) view.findViewById(R.id.edit_max_level_voltage));
            this.sliders.put("Fr1", (AppCompatSeekBar) view.findViewById(R.id.seek_frequency));
            this.valueEditors.put("Fr1", (RlEditText) view.findViewById(R.id.edit_frequency));
            this.sliders.put("Ph1", (AppCompatSeekBar) view.findViewById(R.id.seek_phase));
            this.valueEditors.put("Ph1", (RlEditText) view.findViewById(R.id.edit_phase));
            this.sliders.put("Du1", (AppCompatSeekBar) view.findViewById(R.id.seek_duty_cycle));
            this.valueEditors.put("Du1", (RlEditText) view.findViewById(R.id.edit_duty_cycle));
        } else {
            this.sliders.put("U_o2", (AppCompatSeekBar) view.findViewById(R.id.seek_voltage));
            this.valueEditors.put("U_o2", (RlEditText) view.findViewById(R.id.edit_voltage));
            this.sliders.put("U_A2", (AppCompatSeekBar) view.findViewById(R.id.seek_amplitude));
            this.valueEditors.put("U_A2", (RlEditText) view.findViewById(R.id.edit_amplitude));
            this.sliders.put("U_L2", (AppCompatSeekBar) view.findViewById(R.id.seek_min_level_voltage));
            this.valueEditors.put("U_L2", (RlEditText) view.findViewById(R.id.edit_min_level_voltage));
            this.sliders.put("U_H2", (AppCompatSeekBar) view.findViewById(R.id.seek_max_level_voltage));
            this.valueEditors.put("U_H2", (RlEditText) view.findViewById(R.id.edit_max_level_voltage));
            this.sliders.put("Fr2", (AppCompatSeekBar) view.findViewById(R.id.seek_frequency));
            this.valueEditors.put("Fr2", (RlEditText) view.findViewById(R.id.edit_frequency));
            this.sliders.put("Ph2", (AppCompatSeekBar) view.findViewById(R.id.seek_phase));
            this.valueEditors.put("Ph2", (RlEditText) view.findViewById(R.id.edit_phase));
            this.sliders.put("Du2", (AppCompatSeekBar) view.findViewById(R.id.seek_duty_cycle));
            this.valueEditors.put("Du2", (RlEditText) view.findViewById(R.id.edit_duty_cycle));
        }
        // Each add below belongs to one three-entry group; showParameterRows reads get(i + 1) and
        // get(i + 2), so a partial group would make it index past the end.
        this.channelRows.add(view.findViewById(R.id.layout_voltage));
        this.channelRows.add(view.findViewById(R.id.seek_voltage));
        this.channelRows.add(view.findViewById(R.id.view_voltage_separator));
        this.channelRows.add(view.findViewById(R.id.layout_amplitude));
        this.channelRows.add(view.findViewById(R.id.seek_amplitude));
        this.channelRows.add(view.findViewById(R.id.view_amplitude_separator));
        this.channelRows.add(view.findViewById(R.id.layout_min_level_voltage));
        this.channelRows.add(view.findViewById(R.id.seek_min_level_voltage));
        this.channelRows.add(view.findViewById(R.id.view_min_level_voltage_separator));
        this.channelRows.add(view.findViewById(R.id.layout_max_level_voltage));
        this.channelRows.add(view.findViewById(R.id.seek_max_level_voltage));
        this.channelRows.add(view.findViewById(R.id.view_max_level_voltage_separator));
        this.channelRows.add(view.findViewById(R.id.layout_frequency));
        this.channelRows.add(view.findViewById(R.id.seek_frequency));
        this.channelRows.add(view.findViewById(R.id.view_frequency_separator));
        this.channelRows.add(view.findViewById(R.id.layout_phase));
        this.channelRows.add(view.findViewById(R.id.seek_phase));
        this.channelRows.add(view.findViewById(R.id.view_phase_separator));
        this.channelRows.add(view.findViewById(R.id.layout_duty_cycle));
        this.channelRows.add(view.findViewById(R.id.seek_duty_cycle));
        this.channelRows.add(view.findViewById(R.id.view_duty_cycle_separator));
        this.titleView = view.findViewById(R.id.text_title);
        // The navigator field must be set before the back button is clicked; nothing in this class
        // assigns it.
        view.findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view2) {
                GeneratorChannelFragment.this.navigator.onBackPressed();
            }
        });
        // Called last because onReady binds sliders by looking them up in the maps filled above.
        this.presenter.onReady();
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        // Mirrors the registration the presenter makes in onReady, so a destroyed view stops
        // receiving set updates.
        MainLoop.getInstance().removeSetListener(this.presenter);
    }

    /**
     * Maps the range min..max onto slider progress 0..(max - min) * scale and installs the drag,
     * text, keyboard and focus listeners. Example: U_o1 with min -12, max 12, decimals 1 gives
     * scale 10, slider max 240, and initial value 0 at progress 120.
     */
    public void bindSlider(final String code, final int min, final int max, int initialValue, final int decimals, final Pattern pattern) {
        final int scale;
        final AppCompatSeekBar slider = this.sliders.get(code);
        final RlEditText editText = this.valueEditors.get(code);
        if (slider == null || editText == null) {
            return;
        }
        // With the decimals values passed here (0 or 1), scale is 1 for whole-number fields or 10
        // for tenths.
        if (decimals == 0) {
            scale = 1;
        } else {
            scale = decimals * 10;
        }
        slider.setMax((max - min) * scale);
        slider.setProgress((initialValue - min) * scale);
        // tag: {min, scale, decimals, tracking flag (1 while the user drags)}
        slider.setTag(new int[]{min, scale, decimals, 0});
        // Reads the progress back from the slider rather than using initialValue, so the text
        // shows the position the slider actually took.
        updateEditText(code, slider.getProgress(), min, scale, decimals);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Raising the flag makes onProgressChanged only refresh the text during a drag,
                // and makes the presenter's onSetChanged leave this slider alone.
                int[] tag = (int[]) seekBar.getTag();
                if (tag != null && tag.length >= 4) {
                    tag[3] = 1;
                }
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int[] tag = (int[]) seekBar.getTag();
                if (tag != null && tag.length >= 4) {
                    // Example: progress 125, scale 10, min -12 gives 12.5 - 12 = 0.5, then passes
                    // through the same roundDecimals call used everywhere else, so sent and
                    // compared values agree.
                    double value = NumberUtil.roundDecimals((double) progress / scale + min, 1, false);
                    // A user change outside a drag is sent at once. During a drag, or when code
                    // moves the slider, only the text follows; a drag's value goes out on release.
                    if (fromUser && tag[3] == 0) {
                        GeneratorChannelFragment.this.presenter.setChannelValue(code, value);
                    } else {
                        GeneratorChannelFragment.this.updateEditText(code, progress, min, scale, decimals);
                    }
                }
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The flag is cleared before replaying the final progress as a user change, so the
                // replay takes the send branch and the drag's end value goes out once.
                int[] tag = (int[]) seekBar.getTag();
                if (tag != null && tag.length >= 4) {
                    tag[3] = 0;
                    onProgressChanged(seekBar, seekBar.getProgress(), true);
                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            // Captured before each change so a text that fails the pattern can be put back.
            private String previousText;

            @Override // android.text.TextWatcher
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override // android.text.TextWatcher
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                this.previousText = s.toString();
            }

            @Override // android.text.TextWatcher
            public void afterTextChanged(Editable s) {
                // Detached while the text is rewritten; otherwise setText would call
                // afterTextChanged again and recurse.
                editText.removeTextChangedListener(this);
                if (pattern.matcher(s).matches()) {
                    editText.setText(s);
                } else {
                    editText.setText(this.previousText);
                }
                this.previousText = null;
                editText.addTextChangedListener(this);
                // setText moves the cursor, so it is put back at the end for further typing.
                editText.setSelection(editText.getText().length());
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override // android.widget.TextView.OnEditorActionListener
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Action id 6 is EditorInfo.IME_ACTION_DONE; on it the activity, if it is a
                // BinderReceiver, gets the field's window token. Returning false leaves the event
                // unconsumed, so default handling still runs.
                if (actionId == 6 && (GeneratorChannelFragment.this.getActivity() instanceof BinderReceiver)) {
                    ((BinderReceiver) GeneratorChannelFragment.this.getActivity()).attachBinder(editText.getWindowToken());
                    return false;
                }
                return false;
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override // android.view.View.OnFocusChangeListener
            public void onFocusChange(View v, boolean hasFocus) {
                // The value is committed only when the field loses focus; an empty field sends
                // nothing, and a comma is read as the decimal point.
                if (!hasFocus) {
                    String value = String.valueOf(((RlEditText) v).getText());
                    if (!value.isEmpty()) {
                        double parsedValue = Double.parseDouble(value.replace(",", "."));
                        // Example: typing 20 into U_o1 gives progress (20 + 12) * 10 = 320,
                        // clamped to 240, so 12.0 is sent, not 20.
                        GeneratorChannelFragment.this.setSliderValue(code, parsedValue, min, scale, decimals);
                        // The slider clamps the value into its range: send what it shows.
                        GeneratorChannelFragment.this.presenter.setChannelValue(code,
                                NumberUtil.roundDecimals((double) slider.getProgress() / scale + min, 1, false));
                    }
                }
            }
        });
    }

    /**
     * Selects only the tile whose position equals waveformIndex; an index outside 0..3 leaves
     * every tile unselected.
     */
    public void highlightWaveform(int waveformIndex) {
        int count = this.waveformViews.size();
        for (int i = 0; i < count; i++) {
            this.waveformViews.get(i).setSelected(i == waveformIndex);
        }
    }

    /**
     * Converts progress back to a value and writes it with a comma separator; whole-number fields
     * drop the fraction by casting. Example: Fr1 at progress 99 with scale 1 and min 1 shows
     * "100"; U_o1 at progress 125 shows "0,5". The write also passes through the field's
     * pattern-checking TextWatcher.
     */
    public final void updateEditText(String code, int progress, int min, int scale, int decimals) {
        EditText editText = this.valueEditors.get(code);
        if (editText == null) {
            return;
        }
        double value = NumberUtil.roundDecimals((double) progress / scale + min, 1, false);
        String formattedValue = (decimals == 0 ? String.valueOf((int) value) : String.valueOf(value)).replace(".", ",");
        editText.setText(formattedValue);
    }

    /**
     * Converts a value to progress, truncating toward zero, and clamps it to 0..slider max.
     * Example: U_o1 value 3.47 gives (3.47 + 12) * 10 = 154.7, so progress 154.
     */
    public final void setSliderValue(String code, double value, int min, int scale, int decimals) {
        AppCompatSeekBar slider = this.sliders.get(code);
        RlEditText editText = this.valueEditors.get(code);
        if (slider == null || editText == null) {
            return;
        }
        slider.getProgress();
        int progress = (int) ((value - min) * scale);
        if (progress < 0) {
            progress = 0;
        }
        try {
            if (progress > slider.getMax()) {
                progress = slider.getMax();
            }
        } catch (NumberFormatException e) {
            Logger.logDebugThrowable(e);
        } catch (Throwable th) {
            if (progress == slider.getProgress()) {
                updateEditText(code, slider.getProgress(), min, scale, decimals);
            } else {
                slider.setProgress(progress);
            }
            throw th;
        }
        // setProgress with the current progress does not call onProgressChanged, so in that case
        // the text is refreshed directly; otherwise the listener refreshes it, with fromUser
        // false, so nothing is sent back.
        if (progress == slider.getProgress()) {
            updateEditText(code, slider.getProgress(), min, scale, decimals);
        } else {
            slider.setProgress(progress);
        }
    }
}
