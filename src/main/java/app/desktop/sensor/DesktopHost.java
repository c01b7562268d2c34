package app.desktop.sensor;

/**
 * Declares no members; the desktop device list fragment implements it so its presenter can refer
 * to it.
 */
public interface DesktopHost {
}
