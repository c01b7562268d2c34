package app.osc;

import app.base.LifecycleCallback;

/**
 * onReady is declared by LifecycleCallback and is called by the fragment once its views exist.
 */
public interface ColorPicker extends LifecycleCallback {

    /**
     * Called when a color item is chosen
     * @param color ColorInt value
     */
    void selectColor(int color);
}
