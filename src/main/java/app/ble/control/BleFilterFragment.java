/*
 * Hosts the Bluetooth device filter screen. It wires the search button, two filter text fields, a
 * reset button and four sort headers to a BleFilterView presenter, and shows the location and
 * loading dialogs for that presenter. The presenter field must be set before the view is created,
 * because every listener and the final onReady call go straight to it. While resumed, the fragment
 * is registered with EventRelay and turns BLE readiness changes into setBleReady calls on the UI
 * thread. Both dialogs are built once, reused, and placed within MainActivity's control area.
 */
package app.ble.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseFragment;
import app.ble.device.BleManager;
import app.core.Device;
import app.device.ContextHelper;
import app.device.EventRelay;
import app.device.LibHelper;
import app.loop.BinderReceiver;
import app.loop.Host;
import device.usb.EventType;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class BleFilterFragment extends BaseFragment implements BleFilterPageView {

    public static final int LOCATION_PERMISSION_REQUEST = 0;
    /**
     * Host screen; updateToolbar casts it to MainActivity, so when it is non-null it must be one.
     */
    public Host activity;
    public Button resetButton;
    /**
     * Receives every user action from this screen and must be assigned before onViewCreated runs.
     */
    public BleFilterView presenter;
    public TextView searchText;
    public View scrollLayout;
    public EditText serialNumberEdit;
    public EditText deviceNameEdit;
    public TextView noPermissionText;
    /**
     * The four sort header layouts, each tagged with its SortMode so that selectSortMode can
     * highlight the matching one.
     */
    public List<View> sortViews = new ArrayList<>();
    /**
     * Built lazily on first show and then reused, so its button listeners are attached only once.
     */
    public AlertDialog locationDialog;
    public AlertDialog loadingDialog;
    public Button searchButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ble_filter, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        scrollLayout = view.findViewById(R.id.layout_scroll);

        noPermissionText = view.findViewById(R.id.text_no_permission);

        searchButton = view.findViewById(R.id.button_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the scan through the presenter and switches the label to the searching
                // text. searchText is assigned further down, which works because a click can only
                // arrive after onViewCreated has finished.
                presenter.startSearch();
                searchText.setText(R.string.LEFT_CONTROL_BLUETOOTH_SEARCH_DEVICE);
            }
        });
        // widens the touch area of the search button vertically
        view.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, when getHitRect returns measured bounds. The
                // rect grows by 6 pixels at top and bottom, so a 40-pixel-tall button becomes
                // clickable over 52 pixels.
                Rect rect = new Rect();
                searchButton.getHitRect(rect);
                rect.top -= 6;
                rect.bottom += 6;
                TouchDelegate touchDelegate = new TouchDelegate(rect, searchButton);
                View layoutSearch = view.findViewById(R.id.layout_search);
                layoutSearch.setTouchDelegate(touchDelegate);
            }
        });

        searchText = view.findViewById(R.id.text_search);

        deviceNameEdit = view.findViewById(R.id.edit_device_name);
        deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action commits the filter: focus is dropped, the window token goes
                // to the host's attachBinder, and both fields are sent again. Returning false
                // leaves the default Done handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (getContext() instanceof BinderReceiver) {
                        deviceNameEdit.clearFocus();
                        ((BinderReceiver) getContext()).attachBinder(v.getWindowToken());
                        presenter.onFilterChanged(serialNumberEdit.getText().toString(), deviceNameEdit.getText().toString());
                    }
                }
                return false;
            }
        });
        deviceNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit sends both fields, serial number first, so the presenter always
                // receives the full filter pair.
                presenter.onFilterChanged(serialNumberEdit.getText().toString(), deviceNameEdit.getText().toString());
            }
        });

        serialNumberEdit = view.findViewById(R.id.edit_serial_number);
        serialNumberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (getContext() instanceof BinderReceiver) {
                        serialNumberEdit.clearFocus();
                        ((BinderReceiver) getContext()).attachBinder(v.getWindowToken());
                        presenter.onFilterChanged(serialNumberEdit.getText().toString(), deviceNameEdit.getText().toString());
                    }
                }
                return false;
            }
        });
        serialNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                presenter.onFilterChanged(serialNumberEdit.getText().toString(), deviceNameEdit.getText().toString());
            }
        });

        resetButton = view.findViewById(R.id.button_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset asks the presenter to clear the stored filter and both fields.
                presenter.clearFilter();
            }
        });

        ViewGroup serialLayout = view.findViewById(R.id.layout_serial);
        serialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each header only forwards its mode to the presenter; the highlight is applied
                // separately through selectSortMode.
                presenter.setSortMode(SortMode.SERIAL);
            }
        });
        serialLayout.setTag(SortMode.SERIAL);
        sortViews.add(serialLayout);

        ViewGroup deviceNameLayout = view.findViewById(R.id.layout_device_name);
        deviceNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.setSortMode(SortMode.NAME);
            }

        });
        deviceNameLayout.setTag(SortMode.NAME);
        sortViews.add(deviceNameLayout);

        ViewGroup signalLayout = view.findViewById(R.id.layout_signal_level);
        signalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.setSortMode(SortMode.SIGNAL);
            }

        });
        signalLayout.setTag(SortMode.SIGNAL);
        sortViews.add(signalLayout);

        ViewGroup statusLayout = view.findViewById(R.id.layout_status);
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.setSortMode(SortMode.STATUS);
            }

        });
        statusLayout.setTag(SortMode.STATUS);
        sortViews.add(statusLayout);

        // Called last, so the presenter sees every view and listener already in place.
        presenter.onReady();
    }

    public void showLocationDialog() {
        // A dialog that is already on screen is left alone, so repeated calls do not stack.
        if (locationDialog != null && locationDialog.isShowing()) {
            return;
        }
        if (locationDialog == null) {
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_location_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // Back presses and outside touches do not dismiss it; only its two buttons act, and
            // both defer to the presenter.
            builder.setCancelable(false);
            builder.setView(dialogView);
            locationDialog = builder.create();

            View cancelButton = dialogView.findViewById(R.id.button_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onCancelLocation();
                }
            });

            View goButton = dialogView.findViewById(R.id.button_go_to_settings);
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.openLocationSettings();
                }
            });
        }
        locationDialog.show();

        if (getActivity() instanceof MainActivity) {
            int controlWidth = ((MainActivity) getActivity()).getControlAreaWidth();
            Window window = locationDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // The width is 600 dp converted to pixels. With gravity END, x counts from the end
                // edge: a 1000-pixel control area and a 600-pixel dialog give x = 200, which
                // centres the dialog in a 1000-pixel strip at that edge. A control area narrower
                // than the dialog gives a negative x.
                int dialogWidthPx = (int) ContextHelper.getInstance().dpToPx(600.0F);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = dialogWidthPx;
                lp.x = (controlWidth - dialogWidthPx) / 2;
                lp.gravity = Gravity.END;
                window.setAttributes(lp);
            }
        }
    }

    public final void updateToolbar() {
        // Skipped while activity is null. Otherwise activity is cast to MainActivity to set both
        // titles and hide the back button.
        if (activity != null) {
            ((MainActivity) activity).contentTitle.setText(R.string.TOP_RIGHT_BLUETOOTH);
            ((MainActivity) activity).showControlTitle(R.string.TOP_LEFT_BLUETOOTH);
            ((MainActivity) activity).setBackButtonVisible(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventRelay relay = EventRelay.getInstance();
        // The listener list is changed under the relay's lock. onPause removes this fragment the
        // same way, so relay events arrive only while it is resumed.
        synchronized (relay.lock) {
            relay.listeners.add(this);
        }
        updateToolbar();
        // The null check lets a resume without a presenter pass without restarting the scan.
        if (presenter != null) {
            presenter.restartScan();
        }
    }

    @Override
    public void onDestroy() {
        if (getActivity() instanceof BinderReceiver) {
            // Any filter field that still has focus drops it and hands its window token to
            // attachBinder before the fragment goes away.
            if (serialNumberEdit != null && serialNumberEdit.hasFocus()) {
                serialNumberEdit.clearFocus();
                ((BinderReceiver) getActivity()).attachBinder(serialNumberEdit.getWindowToken());
            }
            if (deviceNameEdit != null && deviceNameEdit.hasFocus()) {
                deviceNameEdit.clearFocus();
                ((BinderReceiver) getActivity()).attachBinder(deviceNameEdit.getWindowToken());
            }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventRelay relay = EventRelay.getInstance();
        synchronized (relay.lock) {
            relay.listeners.remove(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a non-empty result is handled, and only the first permission's
        // grant is reported.
        if (requestCode == 1 && grantResults.length > 0) {
            presenter.onPermissionResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public boolean isGpsEnabled() {
        // A detached fragment reports GPS as off without asking for the system service.
        if (getActivity() == null) {
            return false;
        }
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static String getClassName() {
        return BleFilterFragment.class.getCanonicalName();
    }

    public void selectSortMode(SortMode sortMode) {
        for (int i = 0, count = sortViews.size(); i < count; i++) {
            View sortView = sortViews.get(i);
            // The tags hold enum constants, so comparing references is exact. The matching header
            // is selected and the other three are cleared; a null mode clears all four.
            sortView.setSelected(sortView.getTag() == sortMode);
        }
    }

    public void showLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        // The loader animation is started only when the dialog is first built.
        if (loadingDialog == null) {
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.layout_loading_dialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setView(dialogView);
            loadingDialog = builder.create();

            ImageView imageLoader = dialogView.findViewById(R.id.image_rl_loader);
            imageLoader.setBackgroundResource(R.drawable.anim_rl_loader);
            ((AnimationDrawable) imageLoader.getBackground()).start();
        }
        loadingDialog.show();

        if (getActivity() instanceof MainActivity) {
            int controlWidth = ((MainActivity) getActivity()).getControlAreaWidth();
            Window window = loadingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(android.R.color.transparent);
                // Placed the same way as the location dialog, but 500 dp wide.
                int dialogWidthPx = (int) ContextHelper.getInstance().dpToPx(500.0F);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = dialogWidthPx;
                lp.x = (controlWidth - dialogWidthPx) / 2;
                lp.gravity = Gravity.END;
                window.setAttributes(lp);
            }
        }
    }

    @Override
    public void onData(EventType type) {
        // Events that arrive after the fragment is detached are dropped, because getActivity is
        // needed to reach the UI thread.
        if (getActivity() == null) {
            return;
        }
        // Only BLE readiness changes are handled. Readiness is read again from BleManager on the
        // UI thread rather than taken from the event.
        if (type == EventType.BLE_READY_CHANGE) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BleManager bleManager = LibHelper.getBleManager();
                    boolean canUseBle = bleManager.canUseBle();
                    presenter.setBleReady(canUseBle);
                }
            });
        }
    }

    /**
     * Device connect, disconnect and state events from the relay are not used by this screen.
     */
    @Override
    public void onDisconnect(Device device) {

    }

    @Override
    public void onStateChange(Device device) {

    }

    @Override
    public void onConnect(Device device) {

    }
}
