/*
 * Shows a placeholder layout. On each resume it reports itself visible to settingsPresenter, which
 * must be assigned beforehand, and blanks the title.
 */
package app.links;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.BaseFragment;
import app.loop.Host;
import app.loop.VisibilityListener;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class NoLinkFragment extends BaseFragment {
    public static final int SCREEN_ID;

    static {
        SCREEN_ID = 0;
    }

    public VisibilityListener settingsPresenter;
    public Host host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_link_no_link, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        settingsPresenter.onVisibility(true);
        resetActionBar();
    }

    public final void resetActionBar() {
        // Without a host nothing changes. Otherwise host is cast to MainActivity, whose title is
        // emptied and whose back button is hidden.
        if (host != null) {
            ((MainActivity) host).contentTitle.setText("");
            ((MainActivity) host).setBackButtonVisible(false);
        }
    }
}
