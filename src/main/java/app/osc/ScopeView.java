package app.osc;

import app.base.LifecycleCallback;

/**
 * Implementers also receive the lifecycle calls of LifecycleCallback.
 */
public interface ScopeView extends LifecycleCallback {
    void setTimeScaleIndex(int index);

    void setOffsetIndex(int timeIndex);

    void setCoupling(int selectedIndex);

    void setVoltsIndex(int selectedIndex);

    void setInputMode(int i);

    void setBaseline(int value);

    void setProbe(int channel, boolean isX10);

    void updateDisplay();

    void setInverted(int channel, boolean isInverted);

    void setActiveChannel(int id);

    void startScroll();

    void stopScroll();

    void resetView();

    void showCursor();

    void hideCursor();
}
