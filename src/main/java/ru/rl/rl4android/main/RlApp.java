/*
 * Sets up app-wide state when the process starts: it creates the helper singletons once each,
 * fills the table of unit abbreviations, resolves the unit names in the chosen language, then
 * starts the device library, the main loop and device discovery. The order matters, because
 * applyLanguage reads PreferencesHelper and ContextHelper, and the main loop and discovery need
 * the manager that LibHelper.init prepares. applyLanguage is public and static, so it can run
 * again later with other Resources to reapply the language.
 */
package ru.rl.rl4android.main;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.context.ContextHolder;
import app.device.ColorHelper;
import app.device.ContextHelper;
import app.device.FormatHelper;
import app.device.LibHelper;
import app.device.PreferencesHelper;
import app.device.manager.DeviceManager;
import app.loop.MainLoop;
import app.prefs.SettingsManager;
import app.sensor.translation.DefaultLanguage;
import app.theme.TextFormatter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 *
 * Entry point. Includes global controllers creation.
 *
 */
public class RlApp extends Application {

    public static int version = 1;

    public synchronized static int getVersion() {
        return version;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Locking on the class and checking for null means a ContextHelper that already exists is
        // kept; it must exist before applyLanguage, which resolves unit names through it.
        synchronized (ContextHelper.class) {
            if (ContextHelper.instance == null) {
                ContextHelper.instance = new ContextHelper(this);
            }
        }

        synchronized (ColorHelper.class) {
            if (ColorHelper.instance == null) {
                ColorHelper.instance = new ColorHelper();
            }
        }

        // applyLanguage reads the stored language from this helper's prefs, so it has to be
        // created before that call.
        synchronized (PreferencesHelper.class) {
            if (PreferencesHelper.instance == null) {
                PreferencesHelper.instance = new PreferencesHelper(this);
            }
        }
        // An existing SettingsManager is kept; only a missing one is created.
        if (SettingsManager.instance == null) {
            SettingsManager.instance = new SettingsManager(this);
        }

        synchronized (FormatHelper.class) {
            if (FormatHelper.instance == null) {
                FormatHelper.instance = new FormatHelper();
            }
        }

        HashMap<String, String> units = TextFormatter.unitKeys;
        // Clearing first means that after applyLanguage refills it, unitNames holds names only for
        // keys that are in unitKeys.
        TextFormatter.unitNames.clear();
        // displayed unit abbreviations mapped to their string resource names
        HashMap<String, String> unitKeys = TextFormatter.unitKeys;
        // Each key is the text looked up in the table and each value is a string resource name;
        // put replaces the value when a key is already present.
        unitKeys.put("\u0441", "UNIT_SECOND");
        unitKeys.put("\u043c\u0438\u043d", "UNIT_MINUTE");
        unitKeys.put("\u0447", "UNIT_HOUR");
        unitKeys.put("\u0434", "UNIT_DAY");
        unitKeys.put("\u0443\u0434/\u043c\u0438\u043d", "UNIT_BEATS_PER_MINUTE");
        unitKeys.put("\u0412", "UNIT_VOLT");
        unitKeys.put("\u043c\u0412", "UNIT_MILLIVOLT");
        unitKeys.put("\u0412/\u0434\u0435\u043b", "UNIT_VOLT_PER_DIV");
        unitKeys.put("\u043c\u0412/\u0434\u0435\u043b", "UNIT_MILLIVOLT_PER_DIV");
        unitKeys.put("\u043c\u0441", "UNIT_MILLISECOND");
        unitKeys.put("\u043c\u043a\u0441", "UNIT_MICROSECOND");
        unitKeys.put("\u043c\u0441/\u0434\u0435\u043b", "UNIT_MILLISECOND_PER_DIV");
        unitKeys.put("\u043c\u043a\u0441/\u0434\u0435\u043b", "UNIT_MICROSECOND_PER_DIV");
        unitKeys.put("\u043c\u0412\u00a0\u0434\u0435\u0439\u0441\u0442\u0432.", "UNIT_MILLIVOLT_REAL");
        unitKeys.put("\u0412\u00a0\u0434\u0435\u0439\u0441\u0442\u0432.", "UNIT_VOLT_REAL");
        unitKeys.put("\u0410", "UNIT_AMPERE");
        unitKeys.put("\u043c\u0410", "UNIT_MILLIAMPERE");
        unitKeys.put("\u0410\u00a0\u0434\u0435\u0439\u0441\u0442\u0432.", "UNIT_AMPERE_REAL");
        unitKeys.put("\u043c\u0410\u00a0\u0434\u0435\u0439\u0441\u0442\u0432.", "UNIT_MILLIAMPERE_REAL");
        unitKeys.put("\u043d\u041a\u043b", "UNIT_NANOCOULOMB");
        unitKeys.put("\u00b0C", "UNIT_DEGREE_CELSIUS");
        unitKeys.put("\u041f\u0430", "UNIT_PASCAL");
        unitKeys.put("\u043a\u041f\u0430", "UNIT_KILOPASCAL");
        unitKeys.put("\u0430\u0442\u043c", "UNIT_ATMOSPHERE");
        unitKeys.put("psi", "UNIT_PSI");
        unitKeys.put("\u043c\u043c\u00a0\u0440\u0442.\u0441\u0442.", "UNIT_MILLIMETER_OF_MERCURY");
        unitKeys.put("\u043b\u043a", "UNIT_LUX");
        unitKeys.put("UV", "UNIT_UV_INDEX");
        unitKeys.put("\u0412\u0442/\u043c\u00b2", "UNIT_WATT_PER_SQUAREMETER");
        unitKeys.put("\u043c\u0422\u043b", "UNIT_MILLITESLA");
        unitKeys.put("\u043c\u043a\u0422\u043b", "UNIT_MICROTESLA");
        unitKeys.put("\u0412/\u043c", "UNIT_VOLT_PER_METER");
        unitKeys.put("\u0413\u0441", "UNIT_GAUSS");
        unitKeys.put("pH", "UNIT_PH");
        unitKeys.put("\u043c\u043e\u043b\u044c/\u043b", "UNIT_MOLES_PER_LITER");
        unitKeys.put("\u043c\u043a\u0421\u043c", "UNIT_MICROSIEMENS");
        unitKeys.put("\u0448\u0442", "UNIT_PIECES");
        unitKeys.put("\u043c\u043b", "UNIT_MILLILITER");
        unitKeys.put("%", "UNIT_PERCENT");
        unitKeys.put("D", "UNIT_D");
        unitKeys.put("NTU", "UNIT_NTU");
        unitKeys.put("FTU", "UNIT_FTU");
        unitKeys.put("NO3\u00a0\u043c\u0433/\u043b", "UNIT_NO3_MILLIGRAM_PER_LITER");
        unitKeys.put("NH4\u00a0\u043c\u0433/\u043b", "UNIT_NH4_MILLIGRAM_PER_LITER");
        unitKeys.put("Ca\u00a0\u043c\u0433/\u043b", "UNIT_CA_MILLIGRAM_PER_LITER");
        unitKeys.put("\u043c\u0433/\u043b", "UNIT_MILLIGRAM_PER_LITER");
        unitKeys.put("\u0434\u0411\u0410", "UNIT_DECIBEL_A");
        unitKeys.put("\u0434\u0411", "UNIT_DECIBEL");
        unitKeys.put("\u043a\u041e\u043c", "UNIT_KILOOHM");
        unitKeys.put("\u041d/\u043c\u00b2", "UNIT_NEWTON_PER_SQUARE_METER");
        unitKeys.put("\u0446\u0438\u043a\u043b\u043e\u0432/\u043c\u0438\u043d", "UNIT_CYCLE_PER_MINUTE");
        unitKeys.put("\u043b/\u043c\u0438\u043d", "UNIT_LITER_PER_MINUTE");
        unitKeys.put("\u043b/\u0441", "UNIT_LITER_PER_SECOND");
        unitKeys.put("\u043b", "UNIT_LITER");
        unitKeys.put("\u043c/\u0441", "UNIT_METER_PER_SECOND");
        unitKeys.put("\u0413\u0446", "UNIT_HERTZ");
        unitKeys.put("\u043e\u0431/\u0441", "UNIT_REVOLUTIONS_PER_SECOND");
        unitKeys.put("\u043c\u043a\u0420/\u0447", "UNIT_MICROROENTGEN_PER_HOUR");
        unitKeys.put("\u043c\u043a\u0417\u0432/\u0447", "UNIT_MICROSIEVERT_PER_HOUR");
        unitKeys.put("g", "UNIT_G");
        unitKeys.put("\u0448\u0430\u0433\u043e\u0432", "UNIT_STEPS");
        unitKeys.put("\u043c", "UNIT_METER");
        unitKeys.put("\u043c\u043c", "UNIT_MILLIMETER");
        unitKeys.put("\u0441\u043c", "UNIT_SENTIMETER");
        unitKeys.put("\u043a\u043c", "UNIT_KILOMETER");
        unitKeys.put("\u041d", "UNIT_NEWTON");
        unitKeys.put("\u0433", "UNIT_GRAM");
        unitKeys.put("\u043a\u0433", "UNIT_KILOGRAM");
        unitKeys.put("\u00b0", "UNIT_DEGREE");
        unitKeys.put("\u00b0/\u0441", "UNIT_DEGREE_PER_SECOND");
        unitKeys.put("\u0440\u0430\u0434", "UNIT_RADIAN");
        unitKeys.put("\u043e\u0431", "UNIT_REVOLUTIONS");
        unitKeys.put("\u0440\u0430\u0434/\u0441", "UNIT_RADIAN_PER_SECOND");
        unitKeys.put("\u0438\u043c\u043f./\u0441", "UNIT_MOMENTUM_PER_SECOND");
        unitKeys.put("ppm", "UNIT_PPM");
        unitKeys.put("\u043c\u043a\u0433/\u043c\u00b3", "UNIT_MICROGRAM_PER_CUBIC_METER");
        unitKeys.put("\u0448\u0442/0,1\u00a0\u043b", "UNIT_PIECES_PER_LITER");
        unitKeys.put("\u043a\u0433/\u043c\u00b3", "UNIT_KILOGRAM_PER_CUBIC_METER");
        // This runs after all puts, so every key, including any already present in unitKeys, gets
        // a name resolved in the language of the resources.
        applyLanguage(getResources());

        ContextHolder.initialize(this);

        // init has to come before getManager, whose manager both the main loop and the device
        // refresh use.
        LibHelper.init(this);
        DeviceManager deviceManager = LibHelper.getManager();

        // A loop that already exists keeps the manager it was built with.
        if (MainLoop.instance == null) {
            MainLoop.instance = new MainLoop(deviceManager);
        }

        // Device discovery: each group looks once for its devices at start. The screens' list of
        // devices listens first, so that what is found before the screens open is listed.
        app.sync.DeviceManager.getInstance();
        // Runs last, after the list of devices has started listening.
        deviceManager.refreshAll();

    }

    /**
     * Puts the resources in the language that the settings chose (list index 0 Russian, 1 English),
     * or the system's before any choice, and names the units and the sensors in it.
     */
    public static void applyLanguage(Resources... resources) {
        // PreferencesHelper.instance has to be set before any call, or getInstance cannot supply
        // prefs.
        SharedPreferences prefs = PreferencesHelper.getInstance().prefs;
        for (Resources screen : resources) {
            // When no language has been stored, the configuration is left as it is, so the system
            // locale stays in force.
            if (prefs.contains("ru.rl.rl4.PREFERENCES.LANGUAGE")) {
                Configuration configuration = new Configuration(screen.getConfiguration());
                // A stored 1 gives "en" and any other stored value gives "ru"; the default 0 is
                // never used, because the key has just been checked.
                configuration.setLocale(new Locale(prefs.getInt("ru.rl.rl4.PREFERENCES.LANGUAGE", 0) == 1 ? "en" : "ru"));
                // Changes these Resources in place, so later lookups through them use the new
                // locale.
                screen.updateConfiguration(configuration, screen.getDisplayMetrics());
            }
        }
        // Every abbreviation gets its name from the resource its value names, and calling again
        // overwrites the earlier names.
        for (Map.Entry<String, String> entry : TextFormatter.unitKeys.entrySet()) {
            TextFormatter.unitNames.put(entry.getKey(), ContextHelper.getInstance().getStringByName(entry.getValue()));
        }
        // Locale.toString gives forms such as "en_US" or "en_GB", so any English variant matches.
        DefaultLanguage.defaultLanguage = resources[0].getConfiguration().locale.toString().startsWith("en") ? "en" : "ru";
    }

}
