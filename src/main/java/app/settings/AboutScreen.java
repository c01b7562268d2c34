package app.settings;

/**
 * Declares no methods; AboutFragment implements it and its presenter casts it back to AboutFragment.
 */
public interface AboutScreen {
}
