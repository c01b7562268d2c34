package app.prefs;

import b.a.b.p;

/**
 * The SettingsManager argument is accepted but not kept.
 */
public class DirectionAdapter implements p.a_2 {
    public DirectionAdapter(SettingsManager direction) {
    }
}
