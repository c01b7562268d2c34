/*
 * Animations the settings menu presenter requests when the section changes; the direction records
 * where the previous section lay in the menu.
 */
package app.settings;

import app.touch.SwipeDirection;

public interface TransitionListener {

    void animateSlideLeft(SwipeDirection direction);

    void animateSlideRight(SwipeDirection direction);

    void animateFadeIn(SwipeDirection direction);

    void animateFadeOut(SwipeDirection direction);

    void animateZoom(SwipeDirection direction);
}
