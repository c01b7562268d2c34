/*
 * Builds the language list inside the fragment's container at run time and handles taps on it.
 * onReady inflates one row per MenuItem (flag, label, hidden check mark) followed by a divider,
 * stacks them with a ConstraintSet, and shows the check for the position saved in preferences.
 * selectLanguage saves the tapped position, moves the check, applies the language to the resources
 * and has the activity reopen settings.
 */
package app.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintSet;

import java.util.ArrayList;
import java.util.List;

import common.factory.DividerFactory;
import app.device.PreferencesHelper;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.main.RlApp;

public class LanguageSettingsPresenter implements LanguagePresenter {

    //  Shows list of languages.
    public LanguageView view;


    //  List of language items.
    public List<MenuItem> languages;


    /**
     * The view must be a LanguageFragment; the constructor casts it to register itself as its
     * presenter.
     */
    public LanguageSettingsPresenter(LanguageView view, List<MenuItem> languages) {
        this.view = view;

        this.languages = languages;

        ((LanguageFragment) view).presenter = this;
    }


    //------------------------------------------------------------------------------------------------------
    //  Loads list of languages to specified view.
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onReady() {

        LanguageFragment languageView = (LanguageFragment) view;

        //  Clear the layout.
        languageView.languageContainer.removeAllViews();
        // Cleared with the container so a repeated onReady does not keep stale check marks whose
        // index no longer matches a row.
        languageView.itemViews.clear();

        //  Views in display order, used to chain the constraints.
        List<View> views = new ArrayList<>();

        for (int i = 0; i < languages.size(); i ++) {
            LinearLayout language = (LinearLayout) languageView.getLayoutInflater()
                    .inflate(R.layout.layout_language_list_item,
                            languageView.languageContainer, false);
            // ConstraintSet links views by id, so each row gets its own generated id.
            int id = View.generateViewId();
            language.setId(id);

            ImageView flag = language.findViewById(R.id.image_language_flag);
            flag.setImageResource(languages.get(i).code);

            TextView name = language.findViewById(R.id.text_language);
            name.setText(languages.get(i).label);

            ImageView check = language.findViewById(R.id.image_check);
            check.setVisibility(View.GONE);

            // The listener carries index i, which selectLanguage saves as the language value.
            language.setOnClickListener(new LanguageItemClickListener(languageView, i));

            views.add(language);
            languageView.languageContainer.addView(language);
            // Only check marks go into itemViews, so itemViews[i] matches languages[i], which
            // highlightLanguage relies on.
            languageView.itemViews.add(check);

            //  Adding dividers.
            View divider = DividerFactory.createDivider(languageView.getContext());
            languageView.languageContainer.addView(divider);
            // views alternates row and divider: with two languages it holds row0, divider0, row1,
            // divider1.
            views.add(divider);
        }

        //-------------------------------------------------------------------------------------------------
        //  Applying the constraints.
        //-------------------------------------------------------------------------------------------------
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(languageView.languageContainer);

        View previous = null;
        for (View view: views) {
            // 0 is the parent id, so the first view hangs from the container's top and each later
            // one from the bottom of the view before it.
            constraintSet.connect(view.getId(),
                    ConstraintSet.TOP, previous == null ? 0 : previous.getId(), ConstraintSet.BOTTOM, 0);
            // Both sides are tied to the parent so every view spans the container's width.
            constraintSet.connect(view.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 0);
            constraintSet.connect(view.getId(), ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 0);
            previous = view;
        }

        //  Applying constraints to root layout.
        constraintSet.applyTo(languageView.languageContainer);

        //  Obtaining the saved language from preferences.
        int code = PreferencesHelper.getInstance().prefs.getInt("ru.rl.rl4.PREFERENCES.LANGUAGE", 0);
        // The default 0 checks the first item when nothing has been saved.
        languageView.highlightLanguage(code);
    }


    @Override
    public void selectLanguage(int position) {
        PreferencesHelper.getInstance().prefs.edit().putInt("ru.rl.rl4.PREFERENCES.LANGUAGE", position).apply();

        //  Highlights list item on selection.
        ((LanguageFragment) view).highlightLanguage(position);

        //  The screens take the language, built again from the settings tab.
        MainActivity activity = (MainActivity) ((LanguageFragment) view).activity;
        // The language is applied before settings reopen so the rebuilt screens use it; the host
        // must be a MainActivity.
        RlApp.applyLanguage(activity.getApplication().getResources(), activity.getResources());
        activity.presenter.openSettings();
    }
}
