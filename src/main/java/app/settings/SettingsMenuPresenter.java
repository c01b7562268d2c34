/*
 * Tracks which settings section is selected and picks the page transition for each change.
 * showSection highlights the new row and asks the TransitionListener for an animation. The kind of
 * animation depends on the target section; the direction depends on whether the previous section
 * comes earlier in the menu order. It then records the new section. transitionListener must be set
 * before the first change, because it is used without a null check.
 */
package app.settings;

import app.touch.SwipeDirection;

public class SettingsMenuPresenter implements SettingsPresenter {

    public SettingsMenuView view;

    public TransitionListener transitionListener;

    /**
     * Starts on GENERAL, so onReady highlights that row, and tapping it does nothing until another
     * section has been chosen.
     */
    public SettingsSection selectedTab = SettingsSection.GENERAL;

    public SettingsMenuPresenter(SettingsMenuView view) {
        this.view = view;
        ((SettingsMenuFragment) view).presenter = this;
    }

    @Override
    public void showSection(SettingsSection section) {
        // Choosing the current section again is ignored: the highlight does not change and no
        // animation runs.
        if (selectedTab == section) {
            return;
        }

        ((SettingsMenuFragment) view).updateSelection(section);

        switch (section) {
            case GENERAL: {
                // GENERAL is first in the menu, so every other section comes after it and the
                // direction is always TOP_TO_BOTTOM.
                transitionListener.animateFadeIn(SwipeDirection.TOP_TO_BOTTOM);
            }
            break;
            case GRAPH: {
                // BOTTOM_TO_TOP when the previous section comes earlier in the menu, TOP_TO_BOTTOM
                // otherwise; only GENERAL precedes GRAPH.
                if (selectedTab == SettingsSection.GENERAL) {
                    transitionListener.animateSlideRight(SwipeDirection.BOTTOM_TO_TOP);
                } else {
                    transitionListener.animateSlideRight(SwipeDirection.TOP_TO_BOTTOM);
                }
            }
            break;
            case LANGUAGE: {
                if (selectedTab == SettingsSection.GENERAL || selectedTab == SettingsSection.GRAPH) {
                    transitionListener.animateFadeOut(SwipeDirection.BOTTOM_TO_TOP);
                } else {
                    transitionListener.animateFadeOut(SwipeDirection.TOP_TO_BOTTOM);
                }
            }
            break;
            case THEME: {
                // For example, LANGUAGE to THEME uses BOTTOM_TO_TOP, while ABOUT to THEME uses
                // TOP_TO_BOTTOM.
                if (selectedTab == SettingsSection.GENERAL || selectedTab == SettingsSection.GRAPH || selectedTab == SettingsSection.LANGUAGE) {
                    transitionListener.animateSlideLeft(SwipeDirection.BOTTOM_TO_TOP);
                } else {
                    transitionListener.animateSlideLeft(SwipeDirection.TOP_TO_BOTTOM);
                }
            }
            break;
            case ABOUT: {
                // ABOUT is last, so the previous section always comes earlier and the direction is
                // always BOTTOM_TO_TOP.
                transitionListener.animateZoom(SwipeDirection.BOTTOM_TO_TOP);
            }
            break;
            default: {
                // Nothing
            }
            break;
        }

        // Assigned after the switch because the branches above read the previous value.
        selectedTab = section;
    }

    @Override
    public void onReady() {
        ((SettingsMenuFragment) view).updateSelection(selectedTab);
    }
}
