/*
 * Shows the visible-interval screen: an icon, a title and an edit field whose typed text reaches
 * the presenter through the editor and focus listeners. The presenter must be set before the view
 * is created; onReady runs after wiring, and refresh runs on each resume.
 */
package app.desktop.sensor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseFragment;

import ru.rl.rl4.R;
import ru.rl.rl4android.ui.RlEditText;

public class VisibleIntervalFragment extends BaseFragment implements VisibleIntervalView {

    public static final int NONE = 0;

    public VisibleIntervalPresenter presenter;

    public LinearLayout container;
    public ImageView icon;
    public TextView title;

    public RlEditText intervalEdit;


    @Override public void onResume() {
        super.onResume();
        presenter.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_desktop_visible_interval, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        container = view.findViewById(R.id.layout_container);
        icon = view.findViewById(R.id.image_icon);
        title = view.findViewById(R.id.text_title);

        intervalEdit = view.findViewById(R.id.edit_visible_interval);

        // When the host is a BinderReceiver, Done clears focus, which fires the focus listener
        // below, so typed text is submitted through onIntervalEntered.
        intervalEdit.setOnEditorActionListener(new KeyboardDismissListener(this));
        intervalEdit.setOnFocusChangeListener(new FocusLostListener(this));

        presenter.onReady();
    }
}
