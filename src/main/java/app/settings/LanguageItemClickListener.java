package app.settings;

import android.view.View;

/*
 * Listener for click on language list item.
 */
public class LanguageItemClickListener implements View.OnClickListener {

    //  Underlying fragment. Its presenter will be notified about clicks.
    public final LanguageFragment fragment;

    //  Position of the clicked item in the list.
    public final int position;


    public LanguageItemClickListener(LanguageFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }


    //------------------------------------------------------------------------------------------------------
    //  Calls the list item selection method.
    //------------------------------------------------------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Forwards the list index fixed at creation. The fragment's presenter must be set before
        // the click.
        this.fragment.presenter.selectLanguage(this.position);
    }
}
