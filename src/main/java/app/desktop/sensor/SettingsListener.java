/*
 * Declares no methods, so it serves only as a type.
 */
package app.desktop.sensor;

public interface SettingsListener
{

}
