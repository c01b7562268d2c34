/*
 * Shows the About screen: the installed version, plus whether a newer version can be downloaded.
 * The fragment inflates its layout and looks up four text views. It then hands control to its
 * presenter through onReady, which writes the version and calls back into showVersionStatus and
 * showDownloadLink. The presenter field must be set before the view is created, because
 * onViewCreated calls it without a null check; AboutPresenter's constructor makes that assignment.
 * On each resume, the host activity, if set, is cast to MainActivity to retitle the toolbar.
 */
package app.settings;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseFragment;
import app.loop.Host;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class AboutFragment extends BaseFragment implements AboutScreen {

    public static final int INITIAL_INDEX = 0;

    public SettingsScreen presenter;
    public TextView titleView;
    public TextView versionView;
    public TextView downloadView;
    public TextView currentVersionView;
    public Host activity;

    /**
     * Does nothing while activity is null. Otherwise the host must be a MainActivity, or the casts
     * throw ClassCastException.
     */
    public final void updateToolbar() {
        if (null != activity) {
            ((MainActivity) activity).contentTitle.setText(R.string.TOP_RIGHT_SETTINGS_ABOUT);
            ((MainActivity) activity).setBackButtonVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolbar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        currentVersionView = view.findViewById(R.id.text_current_version_value);
        titleView = view.findViewById(R.id.text_update_description);
        versionView = view.findViewById(R.id.text_update_message);
        downloadView = view.findViewById(R.id.text_update_link);
        presenter.onReady();
    }

    //region View methods
    public void showVersionStatus(String version) {
        // Returns early when the fragment is detached, because getString below needs an attached
        // context.
        if (null == getContext()) {
            return;
        }
        // A non-empty version such as "4.14" shows the available-update string, a space, then
        // "4.14". Both null and "" show the no-updates text instead.
        if (null != version && !version.isEmpty()) {
            versionView.setText(getString(R.string.RIGHT_SETTINGS_ABOUT_NEW_VERSION_AVAILABLE) + " " + version);
        } else {
            versionView.setText(R.string.RIGHT_SETTINGS_ABOUT_NO_UPDATES);
        }
    }

    public void showDownloadLink(String link) {
        if (null == getContext()) {
            return;
        }
        // For a non-empty link, an anchor is built whose visible text is the localized download
        // label, and LinkMovementMethod makes it tappable. Null or "" removes the view from the
        // layout with GONE.
        if (null != link && !link.isEmpty()) {
            downloadView.setVisibility(View.VISIBLE);
            downloadView.setText(Html.fromHtml(String.format("<![CDATA[<a href=\"%s\">%s</a>]]>", link, getString(R.string.RIGHT_SETTINGS_ABOUT_DOWNLOAD))));
            downloadView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            downloadView.setVisibility(View.GONE);
        }
    }
    //endregion
}
