/*
 * Global, mutable default language code, initially "ru".
 */
package app.sensor.translation;

public class DefaultLanguage {
    public static String defaultLanguage = "ru";
}
