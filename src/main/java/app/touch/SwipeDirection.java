/*
 * Four swipe directions, with NONE for the absence of a direction.
 */
package app.touch;

public enum SwipeDirection {
    NONE, LEFT_TO_RIGHT, RIGHT_TO_LEFT, BOTTOM_TO_TOP, TOP_TO_BOTTOM;
}
