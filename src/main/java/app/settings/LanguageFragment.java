/*
 * Shows the selectable languages, with a check mark visible on the current one. The inflated
 * layout holds an empty container; onViewCreated finds it and asks the presenter to fill it, and
 * the presenter fills itemViews with each row's check mark and calls highlightLanguage with the
 * saved or tapped position. The presenter must be assigned before the view is created.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.loop.Host;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class LanguageFragment extends BaseFragment implements LanguageView {

    //  Language items container.
    public ConstraintLayout languageContainer;


    //  Presenter holding view logic.
    public LanguagePresenter presenter;


    //  Collection of check marks of the language items.
    public List<View> itemViews = new ArrayList<>();


    //  Activity.
    public Host activity;


    /**
     * Start index for the highlight loop.
     */
    public static final int INITIAL = 0;


    //------------------------------------------------------------------------------------------------------
    //  Updates the content title in the activity.
    //------------------------------------------------------------------------------------------------------
    public final void updateTitle() {
        // Skipped while no host is set; a set host must be a MainActivity or the casts throw
        // ClassCastException.
        if (activity != null) {
            ((MainActivity) activity).contentTitle.setText(R.string.TOP_RIGHT_SETTINGS_LANGUAGE);
            ((MainActivity) activity).setBackButtonVisible(false);
        }
    }


    //------------------------------------------------------------------------------------------------------
    //  Life-cycle methods.
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the title is restored whenever this screen comes back.
        updateTitle();
    }


    /*-------------------------------------------------------------
     *  Highlights list item on selection.
     *-----------------------------------------------------------*/
    public void highlightLanguage(int position) {
        for (int i = INITIAL; i < itemViews.size(); i++) {
            // Exactly one check shows for a position in range; an out-of-range position, such as 3
            // with three items, hides them all.
            if(i == position) {
                itemViews.get(i).setVisibility(View.VISIBLE);
            } else {
                itemViews.get(i).setVisibility(View.GONE);
            }
        }
    }


    //------------------------------------------------------------------------------------------------------
    //  Life-cycle method. Inflating the layout.
    //------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_settings_language, container, false);
    }


    //------------------------------------------------------------------------------------------------------
    //  Initializes the views variables. Presenter loads language items upon request.
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Must be assigned before onReady, which clears and fills this container.
        this.languageContainer = view.findViewById(R.id.layout_language_container);

        //  Load languages when all the values are available.
        presenter.onReady();
    }
}
