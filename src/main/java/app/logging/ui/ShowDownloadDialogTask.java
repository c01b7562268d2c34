/*
 * Shows the experiment list's non-cancelable download dialog, and it touches views, so it must run
 * on the UI thread. The dialog is built once into loadingDialog with its loader animation started.
 * Later runs reuse it, and DismissDownloadDialogTask closes that same instance.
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

public class ShowDownloadDialogTask implements Runnable {
    public final ExperimentListFragment fragment;

    public ShowDownloadDialogTask(ExperimentListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.loadingDialog == null) {
            View dialogView = fragment.getLayoutInflater().inflate(R.layout.layout_download, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
            builder.setCancelable(false);
            builder.setView(dialogView);
            fragment.loadingDialog = builder.create();

            ImageView loader = dialogView.findViewById(R.id.image_rl_loader);
            loader.setBackgroundResource(R.drawable.anim_rl_loader);
            AnimationDrawable rlLoader = (AnimationDrawable) loader.getBackground();
            rlLoader.start();
        }
        fragment.loadingDialog.show();

        // Only inside MainActivity is the window made transparent and 600 dp wide at the end edge.
        // x is half of the control area width minus the dialog width, so a 1000 px area and an 800
        // px dialog give 100, which centres the dialog in that area.
        if (fragment.getActivity() instanceof MainActivity) {
            MainActivity main = (MainActivity) fragment.getActivity();
            int rightWidth = main.getControlAreaWidth();

            Window window = fragment.loadingDialog.getWindow();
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
