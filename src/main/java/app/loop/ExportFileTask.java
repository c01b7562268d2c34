/*
 * Runs an XLSX export of the experiment data on a worker thread and reports the outcome to
 * MainActivity through the main looper. When ExperimentManager has data, it writes to the given
 * stream and posts a success or failure message; otherwise it puts a no-points text into the
 * loading view. After any of these outcomes it closes the stream, waits two seconds and then posts
 * the loading dialog's dismissal.
 */
package app.loop;

import android.os.Handler;
import android.os.Looper;

import app.experiment.ui.ExperimentManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import ru.rl.rl4.R;
import ru.rl.rl4android.main.MainActivity;

public class ExportFileTask implements Runnable {
    private final MainPresenter presenter;
    private final FileOutputStream stream;
    private final String fileName;
    /**
     * Wall-clock milliseconds when the export was requested, used to keep the progress display up
     * for at least one second.
     */
    private final long startTime;

    public ExportFileTask(MainPresenter presenter, FileOutputStream stream, long startTime, String fileName) {
        this.presenter = presenter;
        this.stream = stream;
        this.startTime = startTime;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        // Stays false unless exportXlsx reports success; a false result is turned into an
        // exception so both kinds of failure share the catch branch.
        boolean result = false;
        if (ExperimentManager.getInstance().hasData()) {
            try {
                result = ExperimentManager.getInstance().exportXlsx(this.stream);
                long endTime = new Date().getTime();
                long duration = endTime - this.startTime;
                // Pads short exports to one second: an export ending 300 ms after startTime sleeps
                // 700 ms more, while one taking 1000 ms or longer does not sleep.
                if (duration < 1000) {
                    try {
                        Thread.sleep(1000 - duration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!result) {
                    throw new Exception("File not created");
                }
                // UI calls are posted to the main looper because run executes off the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) presenter.view).updateExportMessage(fileName, true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) presenter.view).updateExportMessage(fileName, false);
                    }
                });
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MainActivity view = (MainActivity) presenter.view;
                    // When loadingText is null the no-points message is simply not shown.
                    if (view.loadingText != null) {
                        view.loadingText.setText(view.getString(R.string.XLSX_EXPORT_NO_POINTS));
                    }
                }
            });
        }

        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Fixed pause so the result message stays visible before the loading dialog is dismissed.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) presenter.view).dismissLoadingDialog();
            }
        });
    }
}
