/*
 * Actions the two-channel generator screen sends its presenter (selecting either channel and
 * enabling or disabling it), plus MainLoop set updates.
 */
package app.generator;

import app.base.LifecycleCallback;
import app.loop.MainLoop;

public interface GeneratorPresenter extends LifecycleCallback, MainLoop.SetListener {
    void selectChannel1();

    void selectChannel2();

    void setChannel1Enabled(boolean enabled);

    void setChannel2Enabled(boolean enabled);
}
