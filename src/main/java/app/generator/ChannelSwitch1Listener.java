/*
 * Reads the channel 1 switch's checked state at click time and passes it to the fragment's
 * presenter, so the switch field must already be set by onViewCreated.
 */
package app.generator;

import android.view.View;

public final class ChannelSwitch1Listener implements View.OnClickListener {
    public final GeneratorFragment fragment;

    public ChannelSwitch1Listener(GeneratorFragment generatorFragment) {
        this.fragment = generatorFragment;
    }

    @Override
    public final void onClick(View view) {
        GeneratorFragment fragment = this.fragment;
        fragment.presenter.setChannel1Enabled(fragment.channel1Switch.isChecked());
    }
}
