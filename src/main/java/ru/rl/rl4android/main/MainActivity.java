/*
 * Hosts the app's main screen: it binds every view in the main layout, forwards button clicks to
 * the MainController in the presenter field, and lets that controller drive the screen through
 * public setters and show methods. Screens are fragments placed in the content or control
 * container through commitFragment, or added to a transaction the caller passes in and later
 * commits; each new fragment is paired with a presenter wired back to the same controller. The
 * header buttons take integer states read through EnumOrdinal, the legend and link selector are
 * rebuilt from lists, and a loading dialog is created lazily. Spreadsheet export starts in
 * createExportDocument, returns through onActivityResult under request code 5 and hands the output
 * stream to the controller.
 */
package ru.rl.rl4android.main;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseFragment;
import app.ble.control.BleFilterFragment;
import app.calibration.CalibrationControlFragment;
import app.chart.GraphController;
import app.device.ContextHelper;
import app.device.LibHelper;
import app.links.Link;
import app.links.LinkListFragment;
import app.links.LinkSensorPresenter;
import app.links.LinkSettingsFragment;
import app.links.NoLinkFragment;
import app.logging.ui.ExperimentListFragment;
import app.logging.ui.LoggingPresenter;
import app.logging.ui.LoggingSettingsFragment;
import app.logging.ui.LoggingSettingsPresenter;
import app.loop.BinderReceiver;
import app.loop.ClearBackStackTask;
import app.loop.DrawerMarginListener;
import app.loop.HeightAnimListener;
import app.loop.HelpClickListener;
import app.loop.Host;
import app.loop.MainController;
import app.loop.MainPresenter;
import app.loop.Marker;
import app.loop.ScreenHost;
import app.loop.TabType;
import app.desktop.sensor.DesktopSensorFragment;
import app.desktop.sensor.DesktopSensorPresenterImpl;
import app.desktop.sensor.DeviceListFragment;
import app.desktop.sensor.IntervalPresenter;
import app.desktop.sensor.NoSensorsFragment;
import app.desktop.sensor.SamplingFrequencyFragment;
import app.desktop.sensor.SamplingFrequencyPresenterImpl;
import app.desktop.sensor.SensorDetailsFragment;
import app.desktop.sensor.SensorDetailsPresenterImpl;
import app.desktop.sensor.SensorGraphFragment;
import app.desktop.sensor.SensorGraphPresenter2;
import app.desktop.sensor.SensorModeFragment;
import app.desktop.sensor.SensorModePresenter;
import app.desktop.sensor.SensorPresenter;
import app.desktop.sensor.VisibleIntervalFragment;
import app.sensor.list.DesktopSensorListPresenter;
import app.sensor.list.SensorListFragment;
import app.sensor.list.SensorListMode;
import app.settings.DurationFragment;
import app.settings.GeneralSettingsFragment;
import app.settings.TimerSettingsPresenter;
import app.sync.DeviceEntry;
import app.touch.SwipeDirection;
import app.core.Channel;
import app.log.Logger;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import ru.rl.rl4.R;
import ru.rl.rl4android.graph.RlGraph;
import common.enums.EnumOrdinal;

/**
 * Implements the four interfaces by passing itself to fragments, presenters and the graph
 * controller, so many objects hold a reference to this activity and reach its public view fields
 * directly.
 */
public class MainActivity extends AppCompatActivity implements
    BinderReceiver, ScreenHost, Host, Marker {

  //region Variables
  public static final UUID ALL_LINKS_TAG = UUID.randomUUID();

  static {
    // Runs once when the class loads, before any instance inflates its layout, so vector drawables
    // referenced from resources can be used by the compat widgets in every layout this activity
    // inflates.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  // region UI
  public ConstraintLayout mainLayout;
  public FrameLayout controlContainer;
  public FrameLayout contentContainer;
  public FrameLayout settingsContainer;
  public RelativeLayout graphContainer;

  /**
   * Takes focus after attachBinder hides the soft keyboard, so the edit field that had focus loses
   * it.
   */
  public View focusCatcher;

  public TextView contentTitle;
  public TextView controlTitle;

  public ImageButton controlBackButton;

  public ImageView bluetoothButton;
  public ImageView addLinkButton;

  public ImageView startImage;
  public View startPreSeparator;
  public View startPostSeparator;
  public ImageButton backButton;

  public Group headerDefaultGroup;
  public Group headerExperimentGroup;
  public Group headerTableGroup;

  public TextView experimentTimeText;
  public TextView timeUnitText;

  public ImageButton playButton;
  public View playSeparator;
  public ImageButton restartButton;
  public ImageButton graphButton;
  public ImageButton tableButton;
  public ImageButton imageButton;

  public View linkSelectorHeader;
  public View linkSelectorHeaderSeparator;
  public TextView linkSelectorTitle;
  public LinearLayout linkSelectorList;
  public ImageView linkSelectorToggle;

  public ImageButton desktopButton;
  public ImageButton experimentButton;
  public ImageButton linkButton;
  public ImageButton settingsButton;

  public View graphView;

  public TextView graphTitle;
  public TextView siY1Text;
  public TextView siY2Text;

  public ViewGroup legendContainer;
  public LinearLayout legendLayout;
  public ScrollView legendScroll;
  public TextView legendToggleText;
  public ImageView legendToggleImage;

  public AlertDialog dialog;
  /**
   * Built on the first showLoadingDialog call and set back to null by dismissLoadingDialog; a
   * non-null value means the dialog and its view already exist.
   */
  public AlertDialog loadingDialog;
  /**
   * Belongs to the current loadingDialog's view and is cleared together with it, so
   * updateExportMessage writes only while that dialog exists.
   */
  public TextView loadingText;
  // endregion

  public MainController presenter;
  /**
   * True for 1000 ms after a first back press on an empty back stack; a second press inside that
   * window takes the exit or return path in onBackPressed.
   */
  public boolean backPressedOnce = false;

  /**
   * Holds the rows built by showLinkSelector: the header row tagged ALL_LINKS_TAG first, then one
   * row per link tagged with its uuid; selectLink compares these tags.
   */
  public List<View> legendViews = new ArrayList<>();
  /**
   * Both margins stay 0 until showLegend gets a non-empty list, then hold the caller's spacing
   * plus 8 px; getLegendHeight subtracts the bottom one.
   */
  public int legendBottomMargin = 0;
  public int legendRightMargin = 0;
  //endregion

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window flags are added before super.onCreate and setContentView, so the fullscreen,
    // keep-screen-on window is in place when the content view is attached.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The value is an ARGB int with full alpha, giving an opaque black navigation bar.
    getWindow().setNavigationBarColor(0xFF000000);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    mainLayout = findViewById(R.id.layout_main);

    focusCatcher = findViewById(R.id.view_focus_catcher);

    controlContainer = findViewById(R.id.layout_control_container);
    contentContainer = findViewById(R.id.layout_content_container);
    graphContainer = findViewById(R.id.layout_graph_container);
    settingsContainer = findViewById(R.id.layout_settings_container);

    contentTitle = findViewById(R.id.text_content_title);
    controlTitle = findViewById(R.id.text_control_title);

    controlBackButton = findViewById(R.id.button_control_back);
    // Goes through onBackPressed, so this on-screen button follows the same version-dependent
    // rules as the system back key.
    controlBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    bluetoothButton = findViewById(R.id.button_bluetooth);
    // Every click listener here reads the presenter field when it fires, so the field must be set
    // before the user can tap anything.
    bluetoothButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.connectDevice();
      }
    });

    addLinkButton = findViewById(R.id.button_add_link);
    addLinkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.hideBottomBar();
      }
    });

    startImage = findViewById(R.id.image_start);
    startImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.showSearch();
      }
    });

    startPreSeparator = findViewById(R.id.view_start_pre_separator);
    startPostSeparator = findViewById(R.id.view_start_post_separator);

    backButton = findViewById(R.id.button_back);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });

    headerDefaultGroup = findViewById(R.id.group_header_default);
    headerExperimentGroup = findViewById(R.id.group_header_experiment);
    headerTableGroup = findViewById(R.id.group_header_table);

    experimentTimeText = findViewById(R.id.text_experiment_time);
    timeUnitText = findViewById(R.id.text_time_unit);

    playButton = findViewById(R.id.button_play);
    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.reloadContent();
      }
    });

    playSeparator = findViewById(R.id.view_play_separator);

    restartButton = findViewById(R.id.button_restart);
    restartButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.refreshMenu();
      }
    });
    restartButton.setImageResource(R.drawable.selector_restart);

    graphButton = findViewById(R.id.button_graph);
    graphButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.restart();
      }
    });

    tableButton = findViewById(R.id.button_table);
    tableButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        presenter.clearState();
      }
    });

    imageButton = findViewById(R.id.button_image);
    imageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tag is a UUID only after setLinkButtonState sets state 1 or 2; state 3 sets it to
        // null, so a tap then does nothing.
        if (v.getTag() instanceof UUID) {
          presenter.showLinkImage((UUID) v.getTag());
        }
      }
    });

    linkSelectorHeader = findViewById(R.id.layout_link_selector_header);
    linkSelectorHeaderSeparator = findViewById(R.id.view_link_selector_header_separator);
    linkSelectorTitle = findViewById(R.id.text_link_selector_header_title);
    linkSelectorList = findViewById(R.id.layout_link_selector_list);
    linkSelectorToggle = findViewById(R.id.button_toggle);

    desktopButton = findViewById(R.id.button_desktop);
    // The TabType tags set here are what selectModeButton compares, so each mode button must keep
    // its tag for selection to work.
    desktopButton.setTag(TabType.DESKTOP);
    desktopButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.setPanel(SwipeDirection.BOTTOM_TO_TOP);
      }
    });

    experimentButton = findViewById(R.id.button_experiment);
    experimentButton.setTag(TabType.EXPERIMENT);
    experimentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.openExperimentPanel();
      }
    });

    linkButton = findViewById(R.id.button_link);
    linkButton.setTag(TabType.LINK);
    linkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.openLinkPanel();
      }
    });

    settingsButton = findViewById(R.id.button_settings);
    settingsButton.setTag(TabType.SETTINGS);
    settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.openSettings();
      }
    });

    graphView = findViewById(R.id.view_graph);

    graphTitle = findViewById(R.id.text_graph_title);
    siY1Text = findViewById(R.id.text_si_y1);
    siY2Text = findViewById(R.id.text_si_y2);

    legendContainer = findViewById(R.id.layout_legend_container);
    legendLayout = findViewById(R.id.layout_legend);
    legendScroll = findViewById(R.id.scroll_legend);
    legendToggleText = findViewById(R.id.text_legend_expand_collapse);
    legendToggleImage = findViewById(R.id.image_legend_expand_collapse);
    // This runs before the first layout pass, so measured heights and both legend margins are
    // still 0 and getLegendHeight returns 0; the height animation runs from 0 to 0, while the
    // toggle text, icon, click listener, alpha and margin animation still take effect.
    expandLegend();

    // This is the last step, so every view field above is already bound when the presenter starts
    // its work.
    new MainPresenter(this).onReady();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    presenter.finishActivity();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, including the first one right after onCreate.
    presenter.showProgress();
  }

  @Override
  public void onBackPressed() {
    // Back handling depends on the app version: 2, 3 and 4 have their own branches, and any other
    // value makes the back key do nothing.
    if (RlApp.getVersion() == 2) {
      // A calibration control fragment found by its tag counts as an open dialog; back then
      // switches the panel instead of popping or exiting.
      boolean isDialogVisible =
          getSupportFragmentManager().findFragmentByTag(CalibrationControlFragment.classTag()) != null;

      if (isDialogVisible) {
        presenter.setPanel(SwipeDirection.BOTTOM_TO_TOP);
      } else if (!presenter.isLoggedIn()) {
        // With back stack entries, or on a second press inside the 1 s window, default handling
        // pops the stack or finishes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 || backPressedOnce) {
          super.onBackPressed();
        } else {
          backPressedOnce = true;
          // The handler posts to the looper of the calling thread, the main thread here. Example:
          // a press at 0 s shows the toast, a press at 0.6 s reaches super.onBackPressed, and
          // after 1 s with no second press the flag resets and the next press shows the toast
          // again.
          new Handler().postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  backPressedOnce = false;
                }
              },
              1000
          );
          Toast.makeText(this, getString(R.string.TAP_AGAIN_TO_EXIT), Toast.LENGTH_SHORT)
              .show();
        }
      }

    } else if (RlApp.getVersion() == 3 || RlApp.getVersion() == 4) {
      // While the drawer is open, back is consumed without any action.
      if (!presenter.isDrawerOpen()) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
          super.onBackPressed();
        } else {
          // Version 4 never shows the toast: with an empty back stack it opens the main menu only
          // when the library manager has a current device, and otherwise does nothing.
          if (RlApp.getVersion() == 4) {
            if (LibHelper.getManager().currentDevice != null)
              presenter.showMainMenu();
          } else if (backPressedOnce) {
            // Version 3 calls showWelcome on the second press inside the window instead of
            // finishing the activity.
            presenter.showWelcome();
          } else {
            backPressedOnce = true;
            new Handler().postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    backPressedOnce = false;
                  }
                },
                1000
            );
            Toast.makeText(this, getString(R.string.TAP_AGAIN_TO_RETURN_TO_CONTROL), Toast.LENGTH_SHORT)
                .show();
          }
        }
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only request code 1 is handled; results for any other code go only to the superclass.
    switch (requestCode) {
      case 1: {
        // The BLE filter fragment is found by tag; if it is no longer attached, the permission
        // result is dropped.
        BleFilterFragment fragment = (BleFilterFragment)
            getSupportFragmentManager().findFragmentByTag(BleFilterFragment.getClassName());

        if (fragment != null && requestCode == 1) {
          // Only the first result counts, and an empty array, as delivered when the request is
          // interrupted, is treated as denied.
          fragment.presenter.onPermissionResult(
              grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        break;
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 5 is the one createExportDocument uses; a null intent, as when the user cancels
    // the picker, leaves nothing to do.
    if (requestCode == 5 && data != null) {
      try {
        String col = MediaStore.MediaColumns.DISPLAY_NAME;
        // Queries the created document's URI and reads the display name column of the first row to
        // learn the name the user chose.
        Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
        int filenameColumn = cursor.getColumnIndex(col);
        cursor.moveToFirst();
        String fileName = cursor.getString(filenameColumn);
        cursor.close();

        // The cast needs the provider to return a FileOutputStream; any other stream type throws
        // and ends up in the catch below.
        FileOutputStream stream =
            (FileOutputStream) getContentResolver().openOutputStream(data.getData());

        // The stream goes to the presenter together with the file name and URI; it is not closed
        // here.
        presenter.saveFile(stream, fileName, data.getData());
      } catch (Exception e) {
        // Any failure along the way (query, cursor, stream or saveFile) is logged and its message
        // is formatted into the export error toast.
        Logger.logVerboseThrowable(e);
        Toast.makeText(
            this,
            String.format(getString(R.string.XLSX_EXPORT_ERROR), e.getMessage()),
            Toast.LENGTH_LONG
        ).show();
      }
    }
  }

  //----------------------------------------------------------------------------------------------

  @Override
  public void attachBinder(IBinder binder) {
    // Nothing happens when the input method service is unavailable, not even the focus change.
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (imm != null) {
      // Hides the soft keyboard shown for the window that owns the given token.
      imm.hideSoftInputFromWindow(binder, 0);
      focusCatcher.requestFocus();
    }
  }

  //----------------------------------------------------------------------------------------------

  public void setAddLinkVisible(boolean isVisible) {
    addLinkButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  public void setBackButtonVisible(boolean isVisible) {
    // Writes only on a real change; an INVISIBLE button counts as not visible, so true makes it
    // VISIBLE and false makes it GONE.
    if (isVisible && backButton.getVisibility() != View.VISIBLE) {
      backButton.setVisibility(View.VISIBLE);
    } else if (!isVisible && backButton.getVisibility() != View.GONE) {
      backButton.setVisibility(View.GONE);
    }
  }

  public void setBluetoothVisible(boolean isVisible) {
    bluetoothButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  public void setContentVisible(boolean isVisible) {
    // The direction is fixed, so this always slides vertically; use animateContentVisibility to
    // pick another direction.
    SwipeDirection swipeDirection = SwipeDirection.BOTTOM_TO_TOP;
    if (isVisible) {
      if (contentContainer.getVisibility() == View.VISIBLE) return;
      animateContentVisibility(true, swipeDirection);
    } else {
      if (contentContainer.getVisibility() != View.VISIBLE) return;
      animateContentVisibility(false, swipeDirection);
    }
  }

  /**
   * Swaps the content container and the graph container. The incoming one is made visible before
   * the slide starts, and the outgoing one is hidden only when its animation ends, so both show
   * during the slide.
   */
  public void animateContentVisibility(boolean isVisible, SwipeDirection swipeDirection) {
    Animation contentAnim = null;
    Animation graphAnim = null;

    if (isVisible) {
      // Already in the requested state: no animation and no visibility change.
      if (contentContainer.getVisibility() == View.VISIBLE) {
        return;
      }
      contentContainer.setVisibility(View.VISIBLE);
      switch (swipeDirection) {
        case BOTTOM_TO_TOP: {
          contentAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
          graphAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);
          break;
        }
        case TOP_TO_BOTTOM: {
          contentAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
          graphAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
          break;
        }
        default:
          break;
      }
      // For NONE or any direction without a case, no animations are loaded; the graph is hidden at
      // once and the method returns without animating.
      if (graphAnim != null && contentAnim != null) {
        // The listener sits on the outgoing graph animation, so the graph stays visible until its
        // slide-out finishes.
        graphAnim.setAnimationListener(
            new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {
              }

              @Override
              public void onAnimationEnd(Animation animation) {
                graphContainer.setVisibility(View.GONE);
              }

              @Override
              public void onAnimationRepeat(Animation animation) {
              }
            }
        );
      } else {
        graphContainer.setVisibility(View.GONE);
        return;
      }
    } else {
      if (contentContainer.getVisibility() != View.VISIBLE) {
        return;
      }
      // Made visible first so the graph is on screen while it slides in over the leaving content.
      graphContainer.setVisibility(View.VISIBLE);
      switch (swipeDirection) {
        case BOTTOM_TO_TOP: {
          contentAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_top);
          graphAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
          break;
        }
        case TOP_TO_BOTTOM: {
          contentAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
          graphAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_top);
          break;
        }
        default: {
          break;
        }
      }
      if (graphAnim != null && contentAnim != null) {
        // At the end of the content slide-out the container is hidden and a task that clears its
        // back stack is posted to the main looper, so it runs after this callback returns.
        contentAnim.setAnimationListener(
            new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {
              }

              @Override
              public void onAnimationEnd(Animation animation) {
                contentContainer.setVisibility(View.GONE);
                new Handler(Looper.getMainLooper())
                    .post(new ClearBackStackTask(MainActivity.this, R.id.layout_content_container));
              }

              @Override
              public void onAnimationRepeat(Animation animation) {
              }
            }
        );
      } else {
        contentContainer.setVisibility(View.GONE);
        return;
      }
    }
    // Reached only when both animations were loaded; both start together so the two containers
    // move in step.
    contentContainer.startAnimation(contentAnim);
    graphContainer.startAnimation(graphAnim);
  }

  public void showControlTitle(@StringRes int resId) {
    // Clones the current constraints of the main layout, so only the title's horizontal bias
    // changes when they are applied back; bias 0 puts the title at its start edge.
    ConstraintSet modifier = new ConstraintSet();
    modifier.clone(mainLayout);
    modifier.setHorizontalBias(R.id.text_control_title, 0f);
    modifier.applyTo(mainLayout);
    controlTitle.setText(resId);
    controlBackButton.setVisibility(View.GONE);
  }

  public void hideControlTitle(@StringRes int resId) {
    ConstraintSet modifier = new ConstraintSet();
    modifier.clone(mainLayout);
    // Bias 0.5 centres the title between its constraints, and the control back button is shown
    // next to it.
    modifier.setHorizontalBias(R.id.text_control_title, 0.5f);
    modifier.applyTo(mainLayout);
    controlTitle.setText(resId);
    controlBackButton.setVisibility(View.VISIBLE);
  }

  public void setGraphButtonState(int buttonState) {
    // Ordinal of the button state
    int resultState = EnumOrdinal.of(buttonState);
    // States: 0 is visible and disabled, 1 is enabled and not selected, 2 is enabled and selected,
    // 3 is invisible and disabled with the selected flag left as it was. Any other value leaves
    // the button unchanged. Example: 2 gives a visible, enabled, selected button.
    switch (resultState) {
      case 0: {
        graphButton.setVisibility(View.VISIBLE);
        graphButton.setEnabled(false);
        graphButton.setSelected(false);
        break;
      }
      case 1: {
        graphButton.setVisibility(View.VISIBLE);
        graphButton.setEnabled(true);
        graphButton.setSelected(false);
        break;
      }
      case 2: {
        graphButton.setVisibility(View.VISIBLE);
        graphButton.setEnabled(true);
        graphButton.setSelected(true);
        break;
      }
      case 3: {
        // INVISIBLE keeps the button's space in the header, so the views around it do not move.
        graphButton.setVisibility(View.INVISIBLE);
        graphButton.setEnabled(false);
        break;
      }
      default: {
        break;
      }
    }
  }

  public void setLinkButtonState(int buttonState, UUID tag) {
    int resultState = EnumOrdinal.of(buttonState);
    // There is no case 0 here, so state 0 leaves the image button as it was, tag included.
    switch (resultState) {
      case 1: {
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setEnabled(true);
        imageButton.setSelected(false);
        // The tag is the UUID the click listener passes to showLinkImage.
        imageButton.setTag(tag);
        break;
      }
      case 2: {
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setEnabled(true);
        imageButton.setSelected(true);
        imageButton.setTag(tag);
        break;
      }
      case 3: {
        imageButton.setVisibility(View.INVISIBLE);
        imageButton.setEnabled(false);
        // Clearing the tag makes the click listener's UUID check fail, so taps are ignored.
        imageButton.setTag(null);
        break;
      }
      default: {
        break;
      }
    }
  }

  public void collapseLinkSelector() {
    linkSelectorList.setVisibility(View.GONE);
    // Only the list and the toggle icon change; the header stays visible.
    linkSelectorToggle.setImageResource(R.drawable.ic_expand);
  }

  public void setLinkSelectorVisible(boolean isVisible) {
    linkSelectorHeader.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    linkSelectorHeaderSeparator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    // Showing the selector also shows its list, so it always appears expanded; the toggle icon is
    // not updated here.
    linkSelectorList.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  public void setPlayButtonState(int buttonState) {
    int resultState = EnumOrdinal.of(buttonState);
    // Same mapping as the graph button, except that the separator next to the play button follows
    // the button's visibility in every handled state.
    switch (resultState) {
      case 0: {
        playButton.setVisibility(View.VISIBLE);
        playButton.setEnabled(false);
        playButton.setSelected(false);
        playSeparator.setVisibility(View.VISIBLE);
        break;
      }
      case 1: {
        playButton.setVisibility(View.VISIBLE);
        playButton.setEnabled(true);
        playButton.setSelected(false);
        playSeparator.setVisibility(View.VISIBLE);
        break;
      }
      case 2: {
        playButton.setVisibility(View.VISIBLE);
        playButton.setEnabled(true);
        playButton.setSelected(true);
        playSeparator.setVisibility(View.VISIBLE);
        break;
      }
      case 3: {
        playButton.setVisibility(View.INVISIBLE);
        playButton.setEnabled(false);
        playButton.setSelected(false);
        playSeparator.setVisibility(View.INVISIBLE);
        break;
      }
      default: {
        break;
      }
    }
  }

  public void setRestartButtonState(int buttonState) {
    int resultState = EnumOrdinal.of(buttonState);
    // Only states 0 and 3 disable the button; the default branch covers 1, 2 and any other value,
    // which all give a visible, enabled button.
    switch (resultState) {
      case 0: {
        restartButton.setEnabled(false);
        restartButton.setVisibility(View.VISIBLE);
        restartButton.setEnabled(false);
        break;
      }
      case 3: {
        restartButton.setEnabled(false);
        restartButton.setVisibility(View.INVISIBLE);
        restartButton.setEnabled(false);
        break;
      }
      default: {
        restartButton.setEnabled(true);
        restartButton.setVisibility(View.VISIBLE);
        restartButton.setEnabled(true);
        break;
      }
    }
  }

  public void selectModeButton(TabType tag) {
    // Compares each button's TabType tag from onCreate with the argument, so at most one button is
    // selected; null selects none.
    desktopButton.setSelected(desktopButton.getTag().equals(tag));
    experimentButton.setSelected(experimentButton.getTag().equals(tag));
    linkButton.setSelected(linkButton.getTag().equals(tag));
    settingsButton.setSelected(settingsButton.getTag().equals(tag));
  }

  public void setSiY2Visible(boolean isVisible) {
    siY2Text.setVisibility(isVisible ? View.VISIBLE : View.GONE);
  }

  public void setStartVisible(boolean isVisible) {
    int state;
    // Start controls appear only while the default header group is visible. Example: true while
    // the experiment header is shown still sets GONE, so call this after showDefaultHeader.
    if (isVisible && headerDefaultGroup.getVisibility() == View.VISIBLE) {
      state = View.VISIBLE;
    } else {
      state = View.GONE;
    }
    startImage.setVisibility(state);
    startPreSeparator.setVisibility(state);
    startPostSeparator.setVisibility(state);
  }

  public void setTableButtonState(int buttonState) {
    int resultState = EnumOrdinal.of(buttonState);
    // There is no invisible case, so this never changes the table button's visibility.
    switch (resultState) {
      case 0: {
        tableButton.setEnabled(false);
        tableButton.setSelected(false);
        break;
      }
      case 1: {
        tableButton.setEnabled(true);
        tableButton.setSelected(false);
        break;
      }
      case 2: {
        tableButton.setEnabled(true);
        tableButton.setSelected(true);
        break;
      }
      default: {
        break;
      }
    }
  }

  public void showDefaultHeader() {
    // The start controls and back button are not touched here; their own setters decide them.
    headerDefaultGroup.setVisibility(View.VISIBLE);
    headerExperimentGroup.setVisibility(View.GONE);
    headerTableGroup.setVisibility(View.GONE);
    bluetoothButton.setVisibility(View.VISIBLE);
  }

  public void showExperimentHeader() {
    headerDefaultGroup.setVisibility(View.GONE);
    setBackButtonVisible(false);
    headerTableGroup.setVisibility(View.GONE);
    headerExperimentGroup.setVisibility(View.VISIBLE);
    bluetoothButton.setVisibility(View.GONE);
    // These two buttons stay INVISIBLE until setLinkButtonState or setGraphButtonState shows them
    // again.
    imageButton.setVisibility(View.INVISIBLE);
    graphButton.setVisibility(View.INVISIBLE);
  }

  //----------------------------------------------------------------------------------------------

  public void hideSettingsContainer() {
    // Change back to wrap content to hide settings
    ViewGroup.LayoutParams oldControlParams = controlContainer.getLayoutParams();
    // Sets the control container's height to 0 and the settings container's to wrap content before
    // hiding it.
    oldControlParams.height = 0;
    controlContainer.setLayoutParams(oldControlParams);
    ViewGroup.LayoutParams oldSettingsParams = settingsContainer.getLayoutParams();
    oldSettingsParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    settingsContainer.setLayoutParams(oldSettingsParams);
    settingsContainer.setVisibility(View.GONE);

    // Any exception from the pop is printed, so the settings back stack clear below is still
    // posted.
    try {
      popDesktopBackStack();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    ClearBackStackTask clearTask = new ClearBackStackTask(this, R.id.layout_settings_container);
    new Handler(Looper.getMainLooper()).post(clearTask);
  }

  public void popDesktopBackStack() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    // The inclusive flag removes the entry named DESKTOP_BACK_STACK and every entry above it; with
    // no entry of that name nothing is popped. Every commitFragment call in this class passes a
    // null back stack name.
    fragmentManager.popBackStack("DESKTOP_BACK_STACK", FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  public void showContentFragment(FragmentTransaction pendingTransaction) {
    int position = DeviceListFragment.DEFAULT_INDEX;
    Bundle args = new Bundle();
    DeviceListFragment fragment = new DeviceListFragment();
    fragment.setArguments(args);
    // The activity reference is set before updateToolbar, which runs before the fragment is
    // attached to any container.
    fragment.activity = this;
    fragment.updateToolbar();

    // View -> Presenter
    fragment.connectionPanel = presenter;

    // Presenter -> Presenter
    SensorPresenter sensorPresenter = new SensorPresenter(fragment);
    sensorPresenter.navigator = presenter;
    sensorPresenter.settings = presenter;
    sensorPresenter.listUpdater = presenter;

    // With no pending transaction the fragment is committed at once with no animation and no back
    // stack entry; otherwise the replace is only added to the caller's transaction, which the
    // caller must commit.
    if (null == pendingTransaction) {
      commitFragment(
          fragment,
          R.id.layout_content_container,
          null,
          DeviceListFragment.class.getCanonicalName(),
          SwipeDirection.NONE);
    } else {
      pendingTransaction.replace(
          R.id.layout_content_container,
          fragment,
          DeviceListFragment.class.getCanonicalName()
      );
    }
  }

  public void showGeneralSettingsFragment(FragmentTransaction pendingTransaction, SwipeDirection direction) {
    int position = GeneralSettingsFragment.INITIAL_INDEX;
    Bundle args = new Bundle();

    GeneralSettingsFragment fragment = new GeneralSettingsFragment();
    fragment.setArguments(args);
    fragment.activity = this;
    fragment.updateToolbar();

    // Presenter -> Presenter
    TimerSettingsPresenter timerPresenter = new TimerSettingsPresenter(fragment);
    timerPresenter.navigator = presenter;
    timerPresenter.contentPanel = presenter;

    // Pops the desktop back stack before the new screen replaces the content container.
    popDesktopBackStack();

    if (null == pendingTransaction) {
      commitFragment(
          fragment,
          R.id.layout_content_container,
          null,
          null,
          direction
      );
    } else {
      // A null tag means this fragment cannot be found later with findFragmentByTag.
      pendingTransaction.replace(R.id.layout_content_container, fragment, null);
    }
  }

  public void showSensorLinksFragment(
      SwipeDirection swipeDirection,
      FragmentTransaction pendingTransaction,
      Link permanentLink) {
    int position = LinkSettingsFragment.SCREEN_ID;
    Bundle args = new Bundle();

    // A new fragment is built on every call; it is committed with no tag.
    LinkSettingsFragment oldFragment = new LinkSettingsFragment();
    oldFragment.setArguments(args);
    oldFragment.host = this;

    // View -> Presenter
    oldFragment.navigator = presenter;

    // Presenter -> Presenter
    LinkSensorPresenter linkSensorPresenter = new LinkSensorPresenter(oldFragment, permanentLink);
    linkSensorPresenter.store = presenter;

    if (null == pendingTransaction) {
      commitFragment(
          oldFragment,
          R.id.layout_content_container,
          null,
          null,
          swipeDirection
      );
    } else {
      pendingTransaction.replace(R.id.layout_content_container, oldFragment, null);
    }
  }

  public void showRecorderFragment(SwipeDirection swipeDirection, FragmentTransaction pendingTransaction) {
    // Reuses an existing fragment found by tag; a reused one keeps the presenter wiring it got
    // when it was created, and only a new one gets a new LoggingPresenter.
    ExperimentListFragment oldFragment = (ExperimentListFragment)
        getSupportFragmentManager().findFragmentByTag(ExperimentListFragment.getLogTag());

    if (null == oldFragment) {
      Bundle args = new Bundle();

      ExperimentListFragment fragment = new ExperimentListFragment();
      fragment.setArguments(args);
      fragment.activity = this;

      // Presenter -> Presenter
      LoggingPresenter loggingPresenter = new LoggingPresenter(fragment);
      loggingPresenter.logPanel = presenter;

      oldFragment = fragment;
    }

    if (null == pendingTransaction) {
      commitFragment(
          oldFragment,
          R.id.layout_content_container,
          null,
          ExperimentListFragment.getLogTag(),
          swipeDirection
      );
    } else {
      pendingTransaction.replace(R.id.layout_content_container, oldFragment, ExperimentListFragment.getLogTag());
    }
  }

  public void showInfoFragment(SwipeDirection swipeDirection) {
    int position = LoggingSettingsFragment.NO_SELECTION;
    Bundle args = new Bundle();

    // Same reuse by tag as the recorder screen, but this method always commits its own
    // transaction.
    LoggingSettingsFragment oldFragment = (LoggingSettingsFragment)
        getSupportFragmentManager().findFragmentByTag(LoggingSettingsFragment.class.getCanonicalName());
    if (null == oldFragment) {
      LoggingSettingsFragment fragment = new LoggingSettingsFragment();
      fragment.setArguments(args);
      fragment.activity = this;

      LoggingSettingsPresenter loggingSettingsPresenter = new LoggingSettingsPresenter(fragment);
      loggingSettingsPresenter.controller = presenter;

      oldFragment = fragment;
    }

    commitFragment(
        oldFragment,
        R.id.layout_content_container,
        null,
        LoggingSettingsFragment.class.getCanonicalName(),
        swipeDirection
    );
  }

  public void showExperimentFragment(FragmentTransaction pendingTransaction) {
    int position = NoSensorsFragment.ZERO;
    Bundle args = new Bundle();

    NoSensorsFragment noSensorsFragment = new NoSensorsFragment();
    noSensorsFragment.setArguments(args);
    noSensorsFragment.host = this;
    // The title is cleared and the main controller is set as the fragment's presenter before the
    // fragment is committed.
    noSensorsFragment.clearTopRightTitle();
    noSensorsFragment.presenter = presenter;

    if (null == pendingTransaction) {
      commitFragment(
          noSensorsFragment,
          R.id.layout_content_container,
          null,
          NoSensorsFragment.class.getCanonicalName(),
          SwipeDirection.BOTTOM_TO_TOP);
    } else {
      pendingTransaction.replace(R.id.layout_content_container, noSensorsFragment, NoSensorsFragment.class.getCanonicalName());
    }
  }

  public void showLinkSettingsFragment(FragmentTransaction pendingTransaction) {
    int position = NoLinkFragment.SCREEN_ID;
    Bundle args = new Bundle();

    NoLinkFragment oldFragment = new NoLinkFragment();
    oldFragment.setArguments(args);

    // Presenter -> Presenter
    oldFragment.settingsPresenter = presenter;

    // View -> Presenter
    oldFragment.host = this;
    // Action bar reset runs after host is set, before the fragment is attached.
    oldFragment.resetActionBar();

    if (null == pendingTransaction) {
      commitFragment(
          oldFragment,
          R.id.layout_content_container,
          null,
          null,
          SwipeDirection.NONE);
    } else {
      pendingTransaction.replace(R.id.layout_content_container, oldFragment, null);
    }
  }

  public void showSensorDetailsFragment(SwipeDirection swipeDirection, Channel channel) {
    int position = SensorDetailsFragment.DEFAULT_STATE;
    Bundle args = new Bundle();

    SensorDetailsFragment oldFragment = new SensorDetailsFragment();
    oldFragment.setArguments(args);

    // View -> Presenter
    new SensorDetailsPresenterImpl(oldFragment, channel);

    commitFragment(
        oldFragment,
        R.id.layout_content_container,
        null,
        SensorDetailsFragment.getClassName(),
        swipeDirection
    );
  }

  public void showSensorGraphFragment(SwipeDirection swipeDirection, Channel channel) {
    int position = SensorGraphFragment.NONE;
    Bundle args = new Bundle();

    SensorGraphFragment oldFragment = new SensorGraphFragment();
    oldFragment.setArguments(args);
    oldFragment.activity = this;
    oldFragment.updateTitle();

    // View -> Presenter
    SensorGraphPresenter2 presenter2 = new SensorGraphPresenter2(oldFragment, channel);
    presenter2.listener = presenter;
    presenter2.presenter = presenter;

    commitFragment(
        oldFragment,
        R.id.layout_content_container,
        null,
        SensorGraphFragment.class.getCanonicalName(),
        swipeDirection
    );
  }

  public void showSensorListFragment(
      FragmentTransaction pendingTransaction,
      SensorListMode mode,
      UUID linkId) {
    // Mode ordinals 0 to 5 show the Bluetooth button and 6 to 8 hide it; any other ordinal leaves
    // it as it was.
    switch (mode.ordinal()) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
        setBluetoothVisible(true);
        break;
      case 6:
      case 7:
      case 8:
        setBluetoothVisible(false);
        break;
      default:
        break;
    }
    // The add-link button is hidden every time the sensor list is shown.
    setAddLinkVisible(false);

    SensorListFragment fragment = (SensorListFragment)
        getSupportFragmentManager().findFragmentByTag(SensorListFragment.getTagName());
    // A live fragment just switches mode in place; one that is being removed is not reused, and a
    // new fragment replaces it.
    if (fragment != null && !fragment.isRemoving()) {
      fragment.setMode(mode);
    } else {
      Bundle args = new Bundle();
      // The mode travels as its ordinal under this key, so the enum's order must not change while
      // fragments may be restored with saved arguments.
      args.putInt("SENSOR_LIST_MODE", mode.ordinal());
      fragment = new SensorListFragment();
      fragment.setArguments(args);
      fragment.host = this;

      // Read the mode back from the fragment arguments
      Bundle arguments = fragment.getArguments();
      SensorListMode initialMode;
      if (arguments != null) {
        int index = arguments.getInt("SENSOR_LIST_MODE");
        if (index >= 0 && index < SensorListMode.values().length) {
          initialMode = SensorListMode.values()[index];
        } else {
          initialMode = SensorListMode.DEFAULT;
        }
      } else {
        initialMode = null;
      }
      // The fragment itself reads SENSOR_LIST_MODE from its arguments in onViewCreated.

      // Presenter -> Presenter
      DesktopSensorListPresenter listPresenter = new DesktopSensorListPresenter(fragment, linkId);
      listPresenter.view = presenter;

      if (null == pendingTransaction) {
        // Unlike the other screens, the sensor list goes into the control container.
        commitFragment(
            fragment,
            R.id.layout_control_container,
            null,
            SensorListFragment.getTagName(),
            SwipeDirection.BOTTOM_TO_TOP
        );
      } else {
        pendingTransaction.replace(R.id.layout_control_container, fragment, SensorListFragment.getTagName());
      }
    }
    // A commit runs asynchronously, so a fragment created by this call is not visible yet and
    // skips this step; only an already visible fragment gets the link selected here.
    if (fragment.isVisible()) {
      fragment.presenter.selectLink(linkId);
    }
  }

  public void showSensorTableFragment(
      SwipeDirection swipeDirection,
      Channel channel,
      SensorListMode mode) {
    int position = SensorModeFragment.DEFAULT_INDEX;
    Bundle args = new Bundle();

    SensorModeFragment oldFragment = new SensorModeFragment();
    oldFragment.setArguments(args);
    oldFragment.activity = this;
    oldFragment.updateActionBar();

    // Presenter -> Presenter
    SensorModePresenter sensorModePresenter = new SensorModePresenter(oldFragment, channel, mode);
    sensorModePresenter.presenter = presenter;

    commitFragment(
        oldFragment,
        R.id.layout_content_container,
        null,
        SensorModeFragment.getTagName(),
        swipeDirection
    );
  }

  public void showSamplingFrequencyFragment(SwipeDirection swipeDirection, Channel channel) {
    int position = SamplingFrequencyFragment.ZERO;
    Bundle args = new Bundle();

    SamplingFrequencyFragment oldFragment = new SamplingFrequencyFragment();
    oldFragment.setArguments(args);
    oldFragment.host = this;
    // The top-right title is set before the fragment is attached, using the host set just above.
    oldFragment.setTopRightFrequencyTitle();

    // View -> Presenter
    SamplingFrequencyPresenterImpl presenterImpl = new SamplingFrequencyPresenterImpl(oldFragment, channel);
    presenterImpl.repository = presenter;

    commitFragment(
        oldFragment,
        R.id.layout_content_container,
        null,
        SamplingFrequencyFragment.class.getCanonicalName(),
        swipeDirection
    );
  }

  public void showDeviceFragment(SwipeDirection swipeDirection, DeviceEntry entry) {
    int position = DesktopSensorFragment.DEFAULT_STATE;
    Bundle args = new Bundle();

    DesktopSensorFragment fragment = new DesktopSensorFragment();
    fragment.setArguments(args);
    fragment.host = this;
    fragment.setHostTitle();

    // Presenter -> Presenter
    DesktopSensorPresenterImpl presenterImpl =
        new DesktopSensorPresenterImpl(fragment, LibHelper.getManager().findSensorByUuid(entry.deviceId));
    presenterImpl.listener = presenter;
    presenterImpl.sensorController = presenter;

    // The desktop back stack is popped before the device screen replaces the content.
    popDesktopBackStack();

    commitFragment(
        fragment,
        R.id.layout_content_container,
        null,
        DesktopSensorFragment.class.getCanonicalName(),
        swipeDirection
    );
  }

  public void showVisibleIntervalFragment(SwipeDirection swipeDirection, Channel channel) {
    int position = VisibleIntervalFragment.NONE;
    Bundle args = new Bundle();

    VisibleIntervalFragment intervalFragment = new VisibleIntervalFragment();
    intervalFragment.setArguments(args);

    // Presenter -> Presenter
    IntervalPresenter oldPresenter = new IntervalPresenter(intervalFragment, channel);
    oldPresenter.presenter = presenter;

    // A new interval fragment and presenter are built on every call and committed under the
    // class's canonical name as tag.
    commitFragment(intervalFragment, R.id.layout_content_container, null, VisibleIntervalFragment.class.getCanonicalName(), swipeDirection);
  }

  //----------------------------------------------------------------------------------------------

  public void showLegend(
      List<Pair<Integer, String>> legendItems,
      int spacingRight,
      int spacingBottom) {
    // Old rows are always removed first; an empty list hides the container and leaves the stored
    // margins as they were.
    legendLayout.removeAllViews();
    if (legendItems.size() == 0) {
      legendContainer.setVisibility(View.GONE);
    } else {
      // 8 px is added to both spacings. Example: spacingRight 40 and spacingBottom 24 give margins
      // of 48 and 32 px.
      int padding = 8;
      legendBottomMargin = spacingBottom + padding;
      legendRightMargin = spacingRight + padding;

      legendContainer.setVisibility(View.VISIBLE);
      // The cast needs the legend container's parent to be a RelativeLayout.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) legendContainer.getLayoutParams();
      params.rightMargin = legendRightMargin;
      params.bottomMargin = legendBottomMargin;
      legendContainer.setLayoutParams(params);

      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      if (inflater != null) {
        for (Pair<Integer, String> item : legendItems) {
          // Inflated against the legend layout for its layout params but not attached; the row is
          // added at the end of the loop body.
          LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.layout_legend_item, legendLayout, false);
          // A drawable is fetched for each row, so each swatch gets its own drawable to color.
          LayerDrawable layerDrawable =
              Objects.requireNonNull(
                  (LayerDrawable) getDrawable(R.drawable.shape_legend_item),
                  "Missing shape_legend_item.xml"
              );

          // The layer with id item_set_color must be a RotateDrawable that wraps a
          // GradientDrawable, or the casts fail.
          GradientDrawable viewColor = (GradientDrawable) ((RotateDrawable) layerDrawable.findDrawableByLayerId(R.id.item_set_color)).getDrawable();
          if (viewColor == null) {
            // Returning here leaves the rows already added and skips the layout listener, so the
            // scroll height is not updated.
            return;
          }
          // Stroke width is 4 px. item.first is used as the colour int. mutate() keeps the stroke
          // off the state that every swatch loaded from this resource shares.
          viewColor.mutate();
          viewColor.setStroke(4, item.first);

          View view = linearLayout.findViewById(R.id.view_set_color);
          view.setBackground(layerDrawable);

          TextView legendItemTitle = linearLayout.findViewById(R.id.text_title);
          legendItemTitle.setText(item.second);

          legendLayout.addView(linearLayout);
        }

        // After the new rows are laid out, sets the scroll height from getLegendHeight, but only
        // while the legend is fully opaque as expandLegend leaves it; the listener then removes
        // itself, so each call adds one that runs once.
        legendLayout.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                if (legendContainer.getAlpha() == 1f) {
                  ViewGroup.LayoutParams layoutParams = legendScroll.getLayoutParams();
                  layoutParams.height = getLegendHeight();
                  legendScroll.setLayoutParams(layoutParams);
                }
                legendLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
              }
            }
        );
      }
    }
  }

  public void highlightLink(UUID tag) {
    LinkListFragment fragment = (LinkListFragment)
        getSupportFragmentManager().findFragmentByTag(LinkListFragment.getCanonicalClassName());
    // Nothing happens when the link list fragment is not attached.
    if (fragment != null) {
      fragment.presenter.selectLinkById(tag);
    }
  }

  public void hideLegend() {
    legendContainer.setVisibility(View.GONE);
  }

  public final int getLegendHeight() {
    // Returns the legend content height, capped so toggle text plus legend plus bottom margin fit
    // the graph. Example: legend 300, graph 400, toggle 40, margin 32 gives 372 within 400, so
    // 300; legend 400 gives 472, so 400 minus 32 minus 40 is 328. A graph shorter than margin plus
    // toggle gives a negative value.
    int semiHeight = legendLayout.getMeasuredHeight();
    int maxHeight = graphView.getMeasuredHeight();
    int extraHeight = legendToggleText.getMeasuredHeight() + semiHeight + legendBottomMargin;
    if (maxHeight < extraHeight) {
      semiHeight = graphView.getMeasuredHeight() - legendBottomMargin - legendToggleText.getMeasuredHeight();
    }
    return semiHeight;
  }

  public void expandLegend() {
    legendToggleText.setText(R.string.LEGEND_COLLAPSE);
    legendToggleImage.setImageResource(R.drawable.ic_collapse_secondary);

    // getDimension already returns pixels for the current density, so a dimension that resolves to
    // 32 px gives a margin delta of 32 px. The animator runs from 0 up to that delta.
    int marginDelta = (int) (getResources().getDimension(R.dimen.grid_step_quadruple));
    ValueAnimator marginValueAnimator = ValueAnimator.ofInt(0, marginDelta);
    marginValueAnimator.addUpdateListener(new DrawerMarginListener(this));
    marginValueAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));

    // A new click listener is set each time the legend is expanded.
    legendToggleText.setOnClickListener(new HelpClickListener(this));

    // Full alpha is the condition showLegend's layout listener checks before it resizes the scroll
    // view.
    legendContainer.setAlpha(1f);
    // The end height is taken from the current measurements when the animation starts and is not
    // updated while it runs.
    ValueAnimator heightValueAnimator = ValueAnimator.ofInt(0, getLegendHeight());
    heightValueAnimator.addUpdateListener(new HeightAnimListener(this));
    heightValueAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
    heightValueAnimator.start();
    marginValueAnimator.start();
  }

  public void showLinkSelector(List<Link> links) {
    // The row list is cleared with the views, so selectLink only sees the rows built by this call.
    linkSelectorList.removeAllViews();
    legendViews.clear();

    linkSelectorHeader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.toggleLinkSelector();
      }
    });

    LayoutInflater inflater = getLayoutInflater();
    // With a null parent the row's root layout attributes from XML are not applied; the list gives
    // it default params when it is added.
    LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.layout_link_filter_item, null);
    // The header row's tag is a random UUID made once per class load, so selectLink(ALL_LINKS_TAG)
    // selects only this row.
    headerView.setTag(ALL_LINKS_TAG);
    View headerLayout = headerView.findViewById(R.id.layout_link);
    headerLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        presenter.updateTitle();
      }
    });
    TextView headerTitle = headerView.findViewById(R.id.text_title);
    headerTitle.setText(getString(R.string.LEFT_MEASUREMENT_FILTER_SENSORS));
    linkSelectorList.addView(headerView);
    legendViews.add(headerView);

    for (Link link : links) {
      LinearLayout linkView = (LinearLayout) inflater.inflate(R.layout.layout_link_filter_item, null);
      linkView.setTag(link.uuid);
      // A final copy is captured so each row's listener passes its own link id.
      final UUID linkId = link.uuid;
      View layout = linkView.findViewById(R.id.layout_link);
      layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          presenter.disconnectDevice(linkId);
        }
      });

      TextView title = linkView.findViewById(R.id.text_title);
      title.setText(link.title);
      linkSelectorList.addView(linkView);
      legendViews.add(linkView);
    }
  }

  public int getControlAreaWidth() {
    // Returns 0 before the first layout pass; showLoadingDialog uses it to place the dialog.
    return contentContainer.getWidth();
  }

  public boolean isGpsEnabled() {
    LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // False when the location service is unavailable or the GPS provider is off.
    return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  public boolean isSensorSettingsShown() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    int position = DurationFragment.INITIAL_INDEX;
    Fragment detailsFragment = fragmentManager.findFragmentByTag(DurationFragment.class.getCanonicalName());
    // True only when the fragment is attached under that tag and currently visible.
    return detailsFragment != null && detailsFragment.isVisible();
  }

  public boolean isSettingsVisible() {
    return settingsContainer.getVisibility() == View.VISIBLE;
  }

  public SensorListMode getControlMode() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    SensorListFragment fragment = (SensorListFragment) fragmentManager.findFragmentByTag(SensorListFragment.getTagName());
    if (null == fragment) {
      return null;
    }
    // Reads the mode from the fragment's adapter; null means no sensor list fragment is attached.
    return fragment.adapter.displayMode;
  }

  public void applyControlMode(SensorListMode mode) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    SensorListFragment fragment = (SensorListFragment)
        fragmentManager.findFragmentByTag(SensorListFragment.getTagName());
    // Changes the mode only when it differs from the adapter's current mode, so repeated calls
    // with the same mode do nothing.
    if (fragment != null && fragment.adapter.displayMode != mode) {
      fragment.setMode(mode);
    }
  }

  public void refreshControlFragment() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    SensorListFragment fragment = (SensorListFragment)
        fragmentManager.findFragmentByTag(SensorListFragment.getTagName());
    if (fragment == null) {
      return;
    }
    fragment.presenter.onSelectionCleared();
  }

  public void createExportDocument(String fileName) {
    // Opens the system document picker to create a new file; the category limits it to locations
    // that can be opened as streams.
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // Spreadsheet document MIME type, matching the export format named in the export strings.
    intent.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    // Proposed file name; the user can change it, which is why onActivityResult reads the name
    // back.
    intent.putExtra(Intent.EXTRA_TITLE, fileName);

    // Request code 5 is what onActivityResult checks to pick up the chosen document.
    startActivityForResult(intent, 5);
  }

  public void selectLink(UUID tag) {
    for (View view : legendViews) {
      // Every row was given a non-null tag in showLinkSelector, so exactly the rows whose tag
      // equals the argument are selected.
      view.setSelected(view.getTag().equals(tag));
    }
  }

  public void dismissLoadingDialog() {
    // A dialog that exists but is not showing is neither dismissed nor cleared, so the next
    // showLoadingDialog reuses it.
    if ((loadingDialog != null) && (loadingDialog.isShowing())) {
      loadingDialog.dismiss();
      loadingDialog = null;
      loadingText = null;
    }
  }

  public void showLoadingDialog() {
    // Already showing: nothing is rebuilt or moved.
    if (loadingDialog != null && loadingDialog.isShowing()) {
      return;
    }

    // The dialog is built once and cannot be cancelled by the user; only dismissLoadingDialog
    // closes it.
    if (loadingDialog == null) {
      View progressView = getLayoutInflater().inflate(R.layout.layout_loading_dialog, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setCancelable(false);
      builder.setView(progressView);
      loadingDialog = builder.create();

      loadingText = progressView.findViewById(R.id.text_loading);

      ImageView rlLoading = progressView.findViewById(R.id.image_rl_loader);
      rlLoading.setBackgroundResource(R.drawable.anim_rl_loader);
      AnimationDrawable loadingAnimation =
          (AnimationDrawable) rlLoading.getBackground();
      // The frame animation starts once, when the view is built, and the view is reused while the
      // dialog exists.
      loadingAnimation.start();
    }

    // The dialog is shown first, then its window is sized and placed.
    loadingDialog.show();
    int controlAreaWidth = getControlAreaWidth();
    Window window = loadingDialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      int width = (int) ContextHelper.getInstance().dpToPx(600f);
      WindowManager.LayoutParams params = window.getAttributes();
      params.width = width;
      // With END gravity x is measured from the right edge. Example: if the width value is 1200 px
      // and the content area is 1600 px wide, x is 200; a narrower area gives a negative offset.
      params.x = (controlAreaWidth - width) / 2;
      params.gravity = Gravity.END;
      window.setAttributes(params);
    }
  }

  public void updateExportMessage(String message, boolean isSuccess) {
    // Does nothing unless a loading dialog exists; the flag picks the success or error string, and
    // the message is formatted into it.
    if (loadingText != null) {
      loadingText.setText(
          String.format(
              getString(isSuccess ? R.string.XLSX_EXPORT_SUCCESS : R.string.XLSX_EXPORT_ERROR),
              message
          )
      );
    }
  }

  //----------------------------------------------------------------------------------------------

  public GraphController createGraphView(int variant) {
    // Looks up the graph and both axis touch views on every call and builds a new controller each
    // time, passing this activity for two constructor parameters.
    return new GraphController(
        (RlGraph) findViewById(R.id.view_graph),
        findViewById(R.id.view_left_axis_touch),
        findViewById(R.id.view_right_axis_touch),
        variant,
        this,
        this);
  }

  //----------------------------------------------------------------------------------------------

  public final void commitFragment(BaseFragment fragment,
                                   @IdRes int container,
                                   String backStackName,
                                   String tag,
                                   SwipeDirection swipeDirection) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction pendingTransaction = fragmentManager.beginTransaction();
    // Animations must be set before the replace, because a transaction applies custom animations
    // only to the operations added after them.
    applyAnimations(swipeDirection, pendingTransaction);
    pendingTransaction.replace(container, fragment, tag);
    // Null adds no back stack entry, so back cannot undo this replace.
    if (backStackName != null) {
      pendingTransaction.addToBackStack(backStackName);
    }
    // The transaction runs asynchronously and commit throws if the activity's state was already
    // saved.
    pendingTransaction.commit();
  }

  public final void applyAnimations(SwipeDirection swipeDirection,
                                    FragmentTransaction pendingTransaction) {
    int enter, exit;
    // NONE and any direction without a case return without custom animations, so the replace
    // appears at once.
    switch (swipeDirection) {
      case RIGHT_TO_LEFT: {
        enter = R.anim.slide_in_from_right;
        exit = R.anim.slide_out_to_left;
        break;
      }
      case LEFT_TO_RIGHT: {
        enter = R.anim.slide_in_from_left;
        exit = R.anim.slide_out_to_right;
        break;
      }
      case BOTTOM_TO_TOP: {
        enter = R.anim.slide_in_from_bottom;
        exit = R.anim.slide_out_to_top;
        break;
      }
      case TOP_TO_BOTTOM: {
        enter = R.anim.slide_in_from_top;
        exit = R.anim.slide_out_to_bottom;
        break;
      }
      default: {
        return;
      }
    }
    // Only enter and exit animations are set, so popping such an entry off the back stack uses no
    // custom animation.
    pendingTransaction.setCustomAnimations(enter, exit);
  }

}
