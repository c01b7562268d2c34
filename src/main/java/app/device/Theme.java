/*
 * Two UI themes, each with the int code that PreferencesHelper stores for the theme.
 */
package app.device;

public enum Theme{
    DARK(0),
    LIGHT(1);

    public int code;

    Theme(int code){
        this.code = code;
    }
}
