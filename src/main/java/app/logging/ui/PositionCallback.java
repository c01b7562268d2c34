/*
 * Declares one callback that receives the index of a run to open.
 */
package app.logging.ui;

public interface PositionCallback {
    void openDownloadedRun(int runIndex);
}
