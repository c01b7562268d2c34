/*
 * Keeps no state. The constructor only calls getPackageName on the given Context, so a null
 * Context throws, and the class initializer reads the process UID and PID once per class load.
 */
package app.diagnostics;

import android.content.Context;

public final class ProcessInfo
{
    public ProcessInfo(Context context)
    {
        context.getPackageName();
    }

    static
    {
        int uid = android.os.Process.myUid();
        int pid = android.os.Process.myPid();

        // The message is built but never used.
        String message = "UID: [" + uid + "]  PID: [" + pid + "] ";
        String packageName = "SplitInstallInfoProvider";
        String result = packageName.length() != 0 ? message.concat(packageName) : new String(message);
    }
}
