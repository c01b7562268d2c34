package app.desktop.sensor;

import app.base.LifecycleCallback;
import app.core.Channel;

/**
 * Screen contract: password check, progress, success or error states, enabling and dismissal.
 */
public interface FrequencyScreenView extends LifecycleCallback
{
    void refresh();

    void toggleVisibility();

    void checkPassword(String password);
    void clearPassword();

    void showProgress();
    void hideProgress();

    void showSuccess();
    void showError();

    void dismiss();

    void setEnabled(boolean enabled);

    void onShown();

    Channel getSensor();
}
