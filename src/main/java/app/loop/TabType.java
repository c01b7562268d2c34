/*
 * Four tab kinds: desktop, experiment, link and settings, in declared order.
 */
package app.loop;

public enum TabType {
    DESKTOP,
    EXPERIMENT,
    LINK,
    SETTINGS
}
