/*
 * Empty marker type for the duration screen; presenters cast it to DurationFragment.
 */
package app.settings;

public interface DurationView {
}
