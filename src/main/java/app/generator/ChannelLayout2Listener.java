/*
 * Forwards a click on the channel 2 row to the owning fragment's presenter, which must be assigned
 * before the click arrives.
 */
package app.generator;

import android.view.View;

public final class ChannelLayout2Listener implements View.OnClickListener {
    public final GeneratorFragment fragment;

    public ChannelLayout2Listener(GeneratorFragment generatorFragment) {
        this.fragment = generatorFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.presenter.selectChannel2();
    }
}
