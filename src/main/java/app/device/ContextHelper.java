/*
 * Wraps the Application to convert dp to pixels, read string, dimension and drawable resources,
 * and build display text for numbers, link counts and sampling rates. formatSamplePeriod picks a
 * unit by thresholds, rounds the value, then joins formatNumber, formatPointLabel and the unit
 * string. The grid step dimension is read once and cached. getInstance throws until the static
 * instance field is assigned.
 */
package app.device;

import android.app.Application;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.text.DecimalFormat;

import app.util.NumberUtil;
import ru.rl.rl4.R;
import common.enums.EnumOrdinal;

public class ContextHelper {

    /**
     * -1 means not loaded yet; getGridStep replaces it with the dimension truncated to int.
     */
    public int cachedGridStep = -1;
    public int deviceBarWidth = 0;
    public Application application;
    public static ContextHelper instance;

    public synchronized static ContextHelper getInstance() {
        if (instance == null)
            throw new RuntimeException("ContextHelper not initialized");

        return instance;
    }

    public ContextHelper(Application application) {
        this.application = application;
    }

    public float dpToPx(float dp){
        DisplayMetrics d = application.getResources().getDisplayMetrics();
        // densityDpi / 160 is the scale factor: at 320 dpi, 10 dp gives 20 px.
        return (d.densityDpi / 160f) * dp;
    }

    public final String formatNumber(double currentPeriod) {
        // "0.##" keeps at least one integer digit and at most two fraction digits, dropping
        // trailing zeros: 2.5 gives "2.5" and 3.0 gives "3". The decimal separator follows the
        // default locale.
        DecimalFormat fdf = new DecimalFormat("0.##");
        return fdf.format(currentPeriod);
    }

    public String formatLinkCount(int linkCount){
        // Chooses the word form by count: 1 or less uses ONE, 2 to 4 uses ONE_TO_FOUR, and 5 or
        // more uses MORE_THEN_FOUR; for 3 the text is the prefix, " 3 ", then the ONE_TO_FOUR
        // string.
        return getString(R.string.LEFT_LINKS_CONTAINS) + " " + linkCount + " " +
                getString(linkCount<=1 ? R.string.LEFT_LINKS_CONTAINS_ONE :
                        (linkCount < 5 ? R.string.LEFT_LINKS_CONTAINS_ONE_TO_FOUR : R.string.LEFT_LINKS_CONTAINS_MORE_THEN_FOUR));
    }

    public String formatPointLabel(double value) {
        // The 1.000001 tolerance lets a value just above 1 still take the singular form; 1.5
        // selects POINT_FOUR and 5 selects POINT_MORE.
        return getString(value <= 1.000001 ? R.string.POINT_ONE : (value < 5 ? R.string.POINT_FOUR : R.string.POINT_MORE));
    }

    public String formatSamplePeriod(double period){
        int stringId = R.string.SAMPLE_PER_SECOND;
        double newPeriod = period;
        // At 60 and above, the value is divided by the largest threshold it reaches: 7200 gives 2
        // with SAMPLE_PER_HOUR, and 120 gives 2 with SAMPLE_PER_MIN.
        if(newPeriod >= 3600.){
            stringId = R.string.SAMPLE_PER_HOUR;
            newPeriod = period / 3600.;
            newPeriod = NumberUtil.roundDecimals(newPeriod, 2, false);
        }
        else if(newPeriod >= 1800.){
            stringId = R.string.SAMPLE_PER_30_MIN;
            newPeriod = period / 1800.;
            newPeriod = NumberUtil.roundDecimals(newPeriod, 2, false);
        }
        else if(newPeriod >= 900.){
            stringId = R.string.SAMPLE_PER_15_MIN;
            newPeriod = period / 900.;
            newPeriod = NumberUtil.roundDecimals(newPeriod, 2, false);
        }
        else if(newPeriod >= 600.){
            stringId = R.string.SAMPLE_PER_10_MIN;
            newPeriod = period / 600.;
            newPeriod = NumberUtil.roundDecimals(newPeriod, 2, false);
        }
        else if(newPeriod >= 60.){
            stringId = R.string.SAMPLE_PER_MIN;
            newPeriod = period / 60.;
            newPeriod = NumberUtil.roundDecimals(newPeriod, 2, false);
        }
        else{
            // Below 60 the reciprocal is taken instead, so 0.25 gives 4 with SAMPLE_PER_SECOND.
            newPeriod = 1 / newPeriod;
            newPeriod = NumberUtil.roundDecimals(newPeriod, 2, false);
        }

        // The plural form is chosen from the rounded value. No space is inserted before the unit
        // string, so any separator must be part of the resource text.
        return formatNumber(newPeriod) + " " + formatPointLabel(newPeriod) + getString(stringId);
    }

    public int getGridStep(){
        if(cachedGridStep == -1) cachedGridStep = (int)application.getResources().getDimension(R.dimen.grid_step);
        return cachedGridStep;
    }

    public String getString(int resId){
        return application.getString(resId);
    }

    /**
     * Returns the name itself when lookup fails. getIdentifier gives 0 for an unknown name, and
     * getString(0) throws Resources.NotFoundException, which the catch swallows.
     */
    public String getStringByName(String resName){
        String resultString = resName;
        Resources res = application.getResources();
        try {
            int resourceId = res.getIdentifier(resName, "string",
                    application.getPackageName());

            resultString = res.getString(resourceId);
        } catch (Exception e){
            // do nothing
        }
        return resultString;
    }

    public int getSensorDrawableId(String baseName, int sensorState) {
        // The suffix _1, _2 or _3 is added only for ordinals 0, 1 and 2; any other value leaves
        // the name without a suffix.
        String resourceName = "sensor_" + baseName;

        // state index 0..2 selects the drawable suffix
        switch (EnumOrdinal.of(sensorState)) {
            case 0:
                resourceName +=  "_1";
                break;
            case 1:
                resourceName +=  "_2";
                break;
            case 2:
                resourceName +=  "_3";
                break;
        }
        // getIdentifier returns 0 when no drawable has the built name.
        return application.getResources().getIdentifier(resourceName,
                "drawable",
                application.getPackageName());
    }
}
