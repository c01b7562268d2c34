package app.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ru.rl.rl4android.main.App.in;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.loop.MainLoop;
import app.sensor.list.SensorListFragment;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.App;
import ru.rl.rl4android.main.MainActivity;
import standin.usb.MeasUnit;

/**
 * The generator screens, opened from the MEAS signal generator's row of the experiment list, with
 * the generator plugged in before the program starts (job 29).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GeneratorTest {
    MeasUnit unit;
    MainActivity activity;

    @After
    public void end() {
        App.reset();
    }

    /**
     * A signal generator on the MEAS bus (rlgenerator.xml, address 32): both channels off, each a
     * constant 0 V, 1 kHz, 50 %; its sensor ids in the order of its configuration.
     */
    GeneratorFragment open() throws InterruptedException {
        unit = new MeasUnit("RLGenerator", "GEN20240101", 32);
        for (int id = 0; id < 18; id++) {
            unit.values.put(id, id % 9 == 6 ? 1000f : id % 9 == 8 ? 50f : 0f);
        }
        unit.plugIn();
        activity = App.start();
        activity.experimentButton.performClick();
        App.idle();
        SensorListFragment list = (SensorListFragment) in(activity, R.id.layout_control_container);
        App.until(() -> list.adapter.getItemCount() == 1);
        return (GeneratorFragment) App.settings(activity, 0);
    }

    GeneratorChannelFragment channel1(GeneratorFragment screen) {
        screen.getView().findViewById(R.id.layout_channel_1).performClick();
        App.idle();
        return (GeneratorChannelFragment) in(activity, R.id.layout_settings_container);
    }

    @Test
    public void theSwitchesTheWaveformAndItsParametersReachTheGeneratorAndItsPollsShowThem()
            throws InterruptedException {
        GeneratorFragment screen = open();
        // Channel 1 on: the switch command flips its output at the generator.
        screen.channel1Switch.performClick();
        App.until(() -> unit.values.get(0) == 1);
        // Channel 2 switched on at the generator itself: the polls show it.
        unit.values.put(9, 1f);
        App.until(() -> screen.channel2Switch.isChecked());

        // Channel 1's page: a sine, shown chosen once the polls read it back, and an amplitude a
        // step of its slider up, which the polls bring into its field.
        GeneratorChannelFragment page = channel1(screen);
        page.getView().findViewById(R.id.layout_waveform_sine).performClick();
        App.until(() -> unit.values.get(1) == 1 && page.waveformViews.get(1).isSelected());
        page.sliders.get("U_A1").dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        App.until(() -> unit.values.get(3) == 1.2f);
        App.until(() -> page.valueEditors.get("U_A1").getText().toString().equals("1,2"));
    }

    @Test
    public void aClosedScreenNoLongerTakesThePolls() throws InterruptedException {
        GeneratorFragment screen = open();
        GeneratorChannelFragment page = channel1(screen);
        assertFalse(MainLoop.getInstance().setListeners.contains(screen.presenter));
        App.settings(activity, 0);
        assertFalse(MainLoop.getInstance().setListeners.contains(page.presenter));
    }

    @Test
    public void aTypedValueThatIsNoNumberIsUndoneAndOneOutsideTheSlidersRangeIsSentAsTheSliderHoldsIt()
            throws InterruptedException {
        GeneratorChannelFragment page = channel1(open());
        EditText offset = page.valueEditors.get("U_o1");
        offset.requestFocus();
        // The field takes a decimal comma, not a point.
        offset.setText("1.5");
        assertEquals("0,0", offset.getText().toString());
        offset.setText("1,5");
        offset.clearFocus();
        App.until(() -> unit.values.get(2) == 1.5f);

        EditText frequency = page.valueEditors.get("Fr1");
        frequency.requestFocus();
        frequency.setText("15000");
        frequency.clearFocus();
        App.until(() -> unit.values.get(6) == 9999f);
        App.until(() -> frequency.getText().toString().equals("9999"));
    }

    @Test
    public void theGeneratorsDesktopRowOpensItsInfoPage() throws InterruptedException {
        unit = new MeasUnit("RLGenerator", "GEN20240101", 32);
        unit.plugIn();
        activity = App.start();
        App.until(App::searched);
        activity.desktopButton.performClick();
        App.idle();
        RecyclerView devices = in(activity, R.id.layout_content_container).getView().findViewById(R.id.recycler_device_list);
        App.until(() -> devices.getChildCount() == 1);
        devices.getChildAt(0).performClick();
        App.idle();
        app.desktop.sensor.GeneratorFragment info = (app.desktop.sensor.GeneratorFragment) in(activity, R.id.layout_content_container);
        assertEquals(List.of("Генератор сигналов"), App.texts((ViewGroup) info.getView().findViewById(R.id.text_title).getParent()));
    }
}
