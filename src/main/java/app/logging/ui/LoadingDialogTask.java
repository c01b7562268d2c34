/*
 * Shows the screen's non-cancelable loading dialog. It touches views, so it runs on the UI thread,
 * which DeviceSamplingPresenter arranges with runOnUiThread. The dialog is built once and kept in
 * fragment.dialog, and its loader animation starts at that point. Later runs only show it again,
 * and DismissDialogTask closes the same instance.
 */
package app.logging.ui;

import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import app.device.ContextHelper;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class LoadingDialogTask implements Runnable {
    public final LoggingDeviceFragment fragment;

    public LoadingDialogTask(LoggingDeviceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.dialog == null) {
            View dialogView = fragment.getLayoutInflater().inflate(R.layout.layout_loading_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
            builder.setCancelable(false);
            builder.setView(dialogView);
            fragment.dialog = builder.create();

            ImageView loader = dialogView.findViewById(R.id.image_rl_loader);
            loader.setBackgroundResource(R.drawable.anim_rl_loader);
            AnimationDrawable rlLoader = (AnimationDrawable) loader.getBackground();
            rlLoader.start();
        }
        fragment.dialog.show();

        // Inside MainActivity the dialog is made 600 dp wide, anchored at the end edge and offset
        // to centre it in the control area. For example, with a 1600 px area and a 1200 px dialog,
        // x is 200.
        if (fragment.getActivity() instanceof MainActivity) {
            MainActivity main = (MainActivity) fragment.getActivity();
            int rightWidth = main.getControlAreaWidth();
            Window window = fragment.dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                int width = (int) ContextHelper.getInstance().dpToPx(600.0f);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = width;
                params.x = (rightWidth - width) / 2;
                params.gravity = Gravity.END;
                window.setAttributes(params);
            }
        }
    }
}
