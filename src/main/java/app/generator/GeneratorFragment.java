/*
 * Shows the generator's two channel switches and channel rows, and forwards their clicks to the
 * presenter through the four listener classes. The presenter must be assigned before the view is
 * created, because onViewCreated ends with presenter.onReady. The switches are kept in fields
 * because their listeners read isChecked from them at click time. onDestroyView removes the
 * presenter from MainLoop's set listeners.
 */
package app.generator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import app.base.BaseFragment;
import app.loop.MainLoop;
import ru.rl.rl4.R;

public class GeneratorFragment extends BaseFragment implements GeneratorView {
    public static final int DEFAULT_INDEX = 0;
    public SwitchCompat channel1Switch;
    public SwitchCompat channel2Switch;
    public GeneratorPresenter presenter;

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_generator, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.channel1Switch = view.findViewById(R.id.switch_channel_1);
        this.channel1Switch.setOnClickListener(new ChannelSwitch1Listener(this));
        this.channel2Switch = view.findViewById(R.id.switch_channel_2);
        this.channel2Switch.setOnClickListener(new ChannelSwitch2Listener(this));
        view.findViewById(R.id.layout_channel_1).setOnClickListener(new ChannelLayout1Listener(this));
        view.findViewById(R.id.layout_channel_2).setOnClickListener(new ChannelLayout2Listener(this));
        // Runs after every listener is attached, so anything the presenter triggers finds the
        // switch fields set.
        this.presenter.onReady();
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        super.onDestroyView();
        MainLoop.getInstance().removeSetListener(this.presenter);
    }
}
