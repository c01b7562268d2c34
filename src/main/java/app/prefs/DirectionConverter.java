package app.prefs;

import b.a.b.p;

/**
 * Keeps the given SettingsManager in the direction field.
 */
public class DirectionConverter implements p.b_2<String> {
    public final SettingsManager direction;

    public DirectionConverter(SettingsManager direction) {
        this.direction = direction;
    }
}
