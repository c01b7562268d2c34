/*
 * Callback through which an implementer is handed an Android IBinder.
 */
package app.loop;

import android.os.IBinder;

public interface BinderReceiver {
    void attachBinder(IBinder binder);
}
