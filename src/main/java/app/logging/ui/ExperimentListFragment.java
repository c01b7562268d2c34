/*
 * Builds the experiment list. populateExperiments inflates one row per batch of a MeasureSession,
 * showing the number, start date, formatted duration, a download or open button and a collapsible
 * list of sensor rows. Each row gets an ExperimentRowListener that animates its sensor list open
 * or shut. Each row's toggle image is kept in toggleButtons, so the header button can expand or
 * collapse every row by clicking them. Clicks go to listener, which must be set before
 * onViewCreated and also supplies the title in onResume.
 */
package app.logging.ui;

import androidx.fragment.app.FragmentActivity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.base.BaseFragment;
import app.device.ContextHelper;
import app.loop.Host;
import app.session.ChannelEntry;
import app.session.MeasureSession;
import app.theme.TextFormatter;
import common.util.Clock;
import common.factory.DividerFactory;
import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;
import ru.rl.rl4android.ui.StyleableLayout;

/**
 * Lists the logged experiments with expandable sensor rows. listener must be set before onViewCreated runs,
 * because onViewCreated calls listener.onReady().
 */
public class ExperimentListFragment extends BaseFragment implements ExperimentListContract {

    public ExperimentListView listener;
    public Host activity;
    public LinearLayout container;
    public Button downloadAllButton;
    public Button expandButton;
    public ScrollView scrollView;
    /**
     * Holds the toggle images of the current rows, tagged BUTTON_EXPAND while a row is shut and
     * BUTTON_COLLAPSE while it is open. The list is cleared whenever the rows are rebuilt.
     */
    public final List<ImageView> toggleButtons = new ArrayList<>();
    /**
     * Created lazily by ShowDownloadDialogTask and closed by DismissDownloadDialogTask, so one
     * dialog instance is reused.
     */
    public Dialog loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle args) {
        View root = inflater.inflate(R.layout.fragment_logging_experiment_list,
                container, false);
        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle args) {
        // The list belongs to the fragment rather than to the view, so entries left from an
        // earlier view are dropped here.
        toggleButtons.clear();
        container = root.findViewById(R.id.layout_container);
        scrollView = root.findViewById(R.id.scroll_experiment_list);

        // Expands or collapses all experiment rows on click.
        expandButton = root.findViewById(R.id.button_expand);
        expandButton.setTag("BUTTON_EXPAND");
        // findViewById on the button itself returns the button, since a view matches its own id.
        expandButton.findViewById(R.id.button_expand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expand all clicks only the rows whose toggle still reads expand, so rows already
                // open stay open; collapse all does the reverse. RowHeightUpdateListener also
                // resets this tag on every animation frame from the rows' tags.
                if (expandButton.getTag() == "BUTTON_EXPAND") {
                    for (ImageView button : toggleButtons) {
                        if (button.getTag().equals("BUTTON_EXPAND")) {
                            ((View)button.getParent().getParent()).callOnClick();
                        }
                    }
                    expandButton.setTag("BUTTON_COLLAPSE");
                } else if (expandButton.getTag() == "BUTTON_COLLAPSE"){
                    for (ImageView button : toggleButtons) {
                        if (button.getTag().equals("BUTTON_COLLAPSE")) {
                            ((View)button.getParent().getParent()).callOnClick();
                        }
                    }
                    expandButton.setTag("BUTTON_EXPAND");
                }
            }
        });

        downloadAllButton = root.findViewById(R.id.button_download_all);
        downloadAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownloadAll();
            }
        });
        // Called last, so the presenter finds every view field already assigned.
        listener.onReady();
    }

    public static String getLogTag() {
        return ExperimentListFragment.class.getCanonicalName();
    }

    /**
     * Does nothing when the fragment has no activity. Otherwise the old rows and toggle list are
     * replaced by rows built from result.
     */
    public void populateExperiments(MeasureSession result) {
        int rowSeparatorThickness;
        final Context everything = getContext();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        container.removeAllViews();
        toggleButtons.clear(); //Expand and Collapse buttons are cleared
        Resources resources = getResources();
        rowSeparatorThickness = (int) resources.getDimension(R.dimen.separator_thickness);
        final LayoutInflater inflater = LayoutInflater.from(everything);
        // batchCount sets the number of rows. batches may hold fewer items, and rows past its size
        // get an empty date and an empty duration value.
        for (int i = 0, size = result.batchCount; i < size; ++i) {
            ViewGroup row = (ViewGroup) inflater.inflate(
                    R.layout.layout_logging_experiment, container, false);
            TextView numberText = row.findViewById(R.id.text_number);
            numberText.setText(String.valueOf(i + 1));
            TextView dateText = row.findViewById(R.id.text_date);
            String dateString;
            if (i < result.batches.size()) {
                // The start time is shown as day.month.year hours:minutes:seconds in the default
                // locale and time zone.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                format.setTimeZone(TimeZone.getDefault());
                dateString = format.format(result.batches.get(i).startTime);
            } else {
                dateString = "";
            }
            dateText.setText(dateString);
            TextView durationText = row.findViewById(R.id.text_duration_value);
            StringBuilder durationString = ((Clock) null).newBuilder(": ");
            String duration = "";
            if (i < result.batches.size()) {
                // The duration in milliseconds is read as a UTC instant after the epoch, so
                // DAY_OF_YEAR minus one is the whole days and the other fields hold the remainder.
                // For example, 90061500 ms gives day 2, hour 1, minute 1 and second 1, which
                // becomes 1 day, 1 hour, 1 minute and 1 second.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(result.getBatchDuration(i));
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Days, hours and minutes are each appended only when nonzero, so 61000 ms yields
                // only a minute part and a whole-second part.
                if (calendar.get(Calendar.DAY_OF_YEAR) > 1) {
                    duration = ((Clock) null).newBuilder(duration).append(String.valueOf(calendar.get(Calendar.DAY_OF_YEAR) - 1)).append(" ")
                            .append("д").append(" ").toString();
                }
                if (calendar.get(Calendar.HOUR_OF_DAY) >= 1) {
                    duration = ((Clock) null).newBuilder(duration).append(calendar.get(Calendar.HOUR_OF_DAY)).append(" ")
                            .append("ч").append(" ").toString();
                }
                if (calendar.get(Calendar.MINUTE) >= 1) {
                    duration = ((Clock) null).newBuilder(duration).append(calendar.get(Calendar.MINUTE)).append(" ")
                            .append("мин").append(" ").toString();
                }
                // Under a minute, the milliseconds are padded to three digits and only the first
                // is kept. For example, 5432 ms gives 5 seconds and 432, so the text shows 5,4.
                if (calendar.getTimeInMillis() < 60000) {
                    // Under a minute the tenths of a second are shown too.
                    duration = ((Clock) null).newBuilder(duration).append(calendar.get(Calendar.SECOND)).append(",")
                            .append(String.format(
                                    Locale.getDefault(),
                                    "%03d",
                                    calendar.get(Calendar.MILLISECOND)
                            ).substring(0, 1)).append(" ").append("с").toString();
                } else {
                    duration = ((Clock) null).newBuilder(duration).append(calendar.get(Calendar.SECOND)).append(" ")
                            .append("с").toString();
                }
            }
            durationString.append(TextFormatter.format(duration));
            durationText.setText(durationString.toString());
            LinearLayout sensorList = row.findViewById(R.id.layout_sensor_list);
            // Ready batches get the open icon and call onDownloadExperiment; the others keep the
            // layout's icon and call onRequestDownload. Both pass the row index captured when the
            // row was built.
            if (result.isBatchReady(i)) {
                ImageButton button = row.findViewById(R.id.button_download);
                button.setImageResource(R.drawable.ic_logging_open);
                final int position = i;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onDownloadExperiment(position);
                    }
                });
            } else {
                final int position = i;
                row.findViewById(R.id.button_download).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onRequestDownload(position);
                    }
                });
            }

            // Button toggle functionality for each experiment.
            ImageView toggleButton = row.findViewById(R.id.button_toggle);
            // Each row starts tagged as shut, so expand all and RowHeightUpdateListener treat it
            // as closed.
            toggleButton.setTag("BUTTON_EXPAND");
            toggleButtons.add(toggleButton);
            StyleableLayout rowLayout = row.findViewById(R.id.layout_logging_experiment);
            // One listener serves both the row and its inner layout, so both share the same cached
            // height.
            ExperimentRowListener clickListener = new ExperimentRowListener(
                    this, sensorList, rowSeparatorThickness, toggleButton, rowLayout, row);
            row.setOnClickListener(clickListener);
            rowLayout.setOnClickListener(clickListener);
            final int actualSize = result.getEntryCount(i);
            // Only the first and last rows get end styling, and the last row also loses its header
            // separator.
            rowLayout.setFirst(i == 0);
            rowLayout.setLast(i == size - 1);
            boolean isLast = i == size - 1;
            if (isLast) {
                row.removeView(row.findViewById(R.id.view_header_separator));
            }
            // Entries for which findEntry returns null are skipped, and their inflated sensor row
            // is discarded.
            for (int entryIndex = 0; entryIndex < actualSize; ++entryIndex) {
                ViewGroup sensorRow = (ViewGroup)inflater
                        .inflate(R.layout.layout_logging_experiment_sensor,
                                sensorList, false);
                ChannelEntry entry = result.findEntry(i, entryIndex);
                if (entry == null) {
                    continue;
                }
                TextView sensorText = sensorRow.findViewById(R.id.text_sensor_caption);
                sensorText.setText(entry.getUnit());
                if (entry.getExtraText() != null && !entry.getExtraText().isEmpty()) {
                    TextView modeText = sensorRow.findViewById(R.id.text_mode);
                    modeText.setText(entry.getExtraText());
                }
                // Every sensor of a batch shows the batch's single period, formatted by
                // ContextHelper.
                TextView periodText = sensorRow.findViewById(R.id.text_period);
                String periodString = ContextHelper.getInstance()
                        .formatSamplePeriod(result.getBatchPeriod(i));
                periodText.setText(periodString);
                // The icon is looked up by entry name, and only when a name exists; otherwise the
                // layout's default image stays.
                if (entry.getName() != null && !entry.getName().isEmpty()) {
                    ImageView image = sensorRow.findViewById(R.id.image_icon);
                    int resid = ContextHelper.getInstance().getSensorDrawableId(entry.getName(), 1);
                    image.setImageResource(resid);
                }

                sensorList.addView(sensorRow);
                // A divider follows an entry only when the next entry exists, so the list never
                // ends with a divider. With entries A, null and B, no divider is placed after A.
                if (entryIndex < actualSize - 1 && result.findEntry(i, entryIndex + 1) != null) {
                    sensorList.addView(((DividerFactory) null).createDivider(activity));
                }
            }
            container.addView(row);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Host activity = this.activity;
        String title = listener.getTitle();
        // The host must be a MainActivity, and the top bar shows listener.getTitle().
        MainActivity main = (MainActivity) activity;
        main.contentTitle.setText(title);
    }

    /**
     * Disabled buttons are drawn at half opacity, and the two header buttons always change
     * together.
     */
    public void setDownloadEnabled(boolean isEnabled) {
        if (isEnabled) {
            downloadAllButton.setEnabled(true);
            downloadAllButton.setAlpha(1.0f);
            expandButton.setEnabled(true);
            expandButton.setAlpha(1.0f);
        } else {
            downloadAllButton.setEnabled(false);
            downloadAllButton.setAlpha(0.5f);
            expandButton.setEnabled(false);
            expandButton.setAlpha(0.5f);
        }
    }
}
