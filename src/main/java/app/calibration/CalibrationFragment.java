/*
 * Shows the calibration stages as StyleableLayout views and forwards every button action to the
 * CalibrationPresenter. The presenter must be set before the view is created, because
 * onViewCreated, onResume and onDestroy all call it. The lifecycle works like this: onViewCreated
 * binds widgets and calls presenter.onReady, onResume sets the title and hides the start control,
 * onStop shows it again, and onDestroy closes the loading dialog and requests a sensor read. Stage
 * indices passed to setStageEditable and highlightStage are positions in stageViews.
 */
package app.calibration;

import android.app.AlertDialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.BaseFragment;
import app.device.ContextHelper;
import app.loop.Host;

import java.util.ArrayList;
import java.util.List;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.StyleableLayout;

public class CalibrationFragment extends BaseFragment implements CalibrationView {

    public static final int DEFAULT_STAGE = 0;

    public CalibrationPresenter presenter;

    public LinearLayout stagesContainer;
    public TextView oldValueText;
    public TextView newValueText;
    public Button saveButton;

    public List<StyleableLayout> stageViews = new ArrayList<>();

    public Host hostActivity;

    public AlertDialog loadingDialog;

    @Override
    public void onDestroy() {
        // The dialog is closed before the fragment goes away, so its window does not outlive the
        // activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
        // The sensor read is requested after super.onDestroy, once the fragment is torn down.
        presenter.requestSensorRead();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)hostActivity).contentTitle.setText(presenter.getSensorStatus());
        ((MainActivity)hostActivity).setStartVisible(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        ((MainActivity)hostActivity).setStartVisible(true);
    }

    public void setStageEditable(int index, boolean editable) {
        // Indices outside stageViews are ignored instead of throwing.
        if ((index < 0) || (index >= stageViews.size()))
            return;

        View stage = stageViews.get(index);
        EditText editText = stage.findViewById(R.id.edit_new_value);

        if (editable) {
            editText.setEnabled(true);
            // An editable stage gets the placeholder hint; a locked stage has its hint cleared, so
            // it shows nothing when empty.
            editText.setHint(R.string.RIGHT_CALIBRATION_STEP_VALUE_PLACEHOLDER);
        }
        else {
            editText.setEnabled(false);
            editText.setHint("");
        }
    }

    public void highlightStage(int index, boolean showButtons) {
        // Exactly one stage ends up selected; an index such as -1 clears every selection and hides
        // all apply and delete buttons.
        for (int i = 0; i < stageViews.size(); i++) {
            View stage = stageViews.get(i);
            stage.setSelected(i == index);

            View apply = stage.findViewById(R.id.button_apply);
            apply.setVisibility(showButtons && (i == index) ? View.VISIBLE : View.GONE);

            View delete = stage.findViewById(R.id.button_delete);
            delete.setVisibility(showButtons && (i == index) ? View.VISIBLE : View.GONE);
        }
    }

    public void showLoadingDialog() {
        // A dialog that is already showing is left alone, so repeated calls don't stack windows.
        if ((loadingDialog != null) && (loadingDialog.isShowing()))
            return;

        // The dialog and its looping loader animation are built once and reused on later calls.
        if (loadingDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.layout_loading_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setView(view);

            loadingDialog = builder.create();

            ImageView loadingImage = view.findViewById(R.id.image_rl_loader);
            loadingImage.setBackgroundResource(R.drawable.anim_rl_loader);
            AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
            loadingAnimation.start();
        }

        // Window attributes are set after show, once the window exists.
        loadingDialog.show();

        if (getActivity() instanceof MainActivity) {
            int boxWidth = ((MainActivity)getActivity()).getControlAreaWidth();

            Window window = loadingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);

                int dialogWidth = (int)ContextHelper.getInstance().dpToPx(600.0F);
                WindowManager.LayoutParams params = window.getAttributes();

                params.width = dialogWidth;
                // With Gravity.END, x is measured from the right edge. This centres the dialog
                // within a control area of boxWidth at that edge: for a 1600 px area and a 1200 px
                // dialog, x is 200. If the area is narrower than the dialog, x becomes negative.
                params.x = (boxWidth - dialogWidth) / 2;
                params.gravity = Gravity.END;

                window.setAttributes(params);
            }
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calibration_content, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        stagesContainer = view.findViewById(R.id.layout_stages_container);
        oldValueText = view.findViewById(R.id.text_old_sensor_value_value);
        newValueText = view.findViewById(R.id.text_new_sensor_value_value);
        saveButton = view.findViewById(R.id.button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.saveCalibration();
            }
        });

        View restartButton = view.findViewById(R.id.button_restart);
        restartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                presenter.restartCalibration();
            }
        });

        // The presenter is told the view is ready only after every widget and listener is bound.
        presenter.onReady();
    }
}
