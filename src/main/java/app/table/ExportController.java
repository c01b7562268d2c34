/*
 * Lets the settings screen ask whether export is allowed and then start it.
 */
package app.table;

public interface ExportController {
    boolean canExport();
    void onExport();
}
