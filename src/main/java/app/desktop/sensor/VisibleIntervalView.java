/*
 * View contract for the visible-interval screen; it declares no methods.
 */
package app.desktop.sensor;

@SuppressWarnings("JavadocReference")
public interface VisibleIntervalView {



}
