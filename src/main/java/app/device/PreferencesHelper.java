/*
 * Reads and writes app settings in a private SharedPreferences file. Enum settings are stored as
 * int codes and mapped back by scanning each enum's code field. getExperimentDurationSeconds
 * combines the stored duration with the stored unit. getInstance throws until the static instance
 * field is assigned.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
    public static PreferencesHelper instance;
    public SharedPreferences prefs;

    public synchronized static PreferencesHelper getInstance(){
        if(instance == null) throw new RuntimeException("PreferencesHelper not initialized");
        return instance;
    }

    public PreferencesHelper(Context context){
        prefs = context.getSharedPreferences("ru.rl.rl4.PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * Длительность эксперимента
     */
    public int getExperimentDuration(){
        // Returns 0 when the value has never been saved.
        return prefs.getInt("ru.rl.rl4.PREFERENCES.EXPERIMENT_DURATION",
                0);
    }

    /**
     * Длительность эксперимента
     */
    public int getExperimentDurationSeconds(){
        DurationUnit durationUnit = getDurationUnit();
        // Scales by unit: 5 with MINUTE gives 300, and 5 with HOUR gives 18000.
        switch (durationUnit){
            case SECOND:
                return getExperimentDuration();
            case MINUTE:
                return getExperimentDuration() * 60;
            case HOUR:
                return getExperimentDuration() * 3600;
        }

        return 0;
    }

    public int getTimerInterval(){
        // Returns 500 when the value has never been saved.
        return prefs.getInt("ru.rl.rl4.PREFERENCES.TIMER_INTERVAL",
                500);
    }

    public boolean isGpsEnabled(){
        return prefs.getBoolean("ru.rl.rl4.PREFERENCES.GPS",
                false);
    }

    public ExperimentMode getGraphMode(){
        // Each enum getter returns null when the stored code matches no constant; the default code
        // 0 maps to the first constant, CONTINUE here.
        ExperimentMode res = null;

        int intValue = prefs.getInt("ru.rl.rl4.PREFERENCES.GRAPH_MODE",
                0);
        for(ExperimentMode experimentMode : ExperimentMode.values()){
            if(experimentMode.code == intValue){
                res = experimentMode;
                break;
            }
        }

        return res;
    }

    public TimerFormat getTimerFormat(){
        TimerFormat res = null;

        int intValue = prefs.getInt("ru.rl.rl4.PREFERENCES.TIMER_FORMAT",
                0);
        for(TimerFormat timerFormat : TimerFormat.values()){
            if(timerFormat.code == intValue){
                res = timerFormat;
                break;
            }
        }

        return res;
    }

    public Theme getTheme(){
        Theme res = null;

        int intValue = prefs.getInt("ru.rl.rl4.PREFERENCES.THEME",
                0);
        for(Theme theme: Theme.values()){
            if(theme.code == intValue){
                res = theme;
                break;
            }
        }

        return res;
    }

    public DurationUnit getDurationUnit(){
        DurationUnit res = null;

        int intValue = prefs.getInt("ru.rl.rl4.PREFERENCES.EXPERIMENT_DURATION_UNIT",
                0);
        for(DurationUnit durationUnit: DurationUnit.values()){
            if(durationUnit.code == intValue){
                res = durationUnit;
                break;
            }
        }

        return res;
    }

    public GraphType getGraphType(){
        GraphType res = null;

        int intValue = prefs.getInt("ru.rl.rl4.PREFERENCES.GRAPH_TYPE",
                0);
        for(GraphType graphType: GraphType.values()){
            if(graphType.code == intValue){
                res = graphType;
                break;
            }
        }

        return res;
    }

    public void setExperimentDuration(int experimentDuration) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read already returns the new value.
        prefs.edit().putInt("ru.rl.rl4.PREFERENCES.EXPERIMENT_DURATION", experimentDuration).apply();
    }

    /**
     * These codes are what is persisted, so changing a code changes how values already saved are
     * read back.
     */
    public enum DurationUnit{
        SECOND(0),
        MINUTE(1),
        HOUR(2);

        public int code;

        DurationUnit(int code){
            this.code = code;
        }
    }

    public enum TimerFormat{
        SECOND(0),
        MMSS(1),
        HHMM(2);

        public int code;

        TimerFormat(int code){
            this.code = code;
        }
    }

    public enum ExperimentMode{
        CONTINUE(0),
        NEW(1);

        public int code;

        ExperimentMode(int code){
            this.code = code;
        }
    }

    public enum GraphType{
        MANUAL(0),
        LINE(1),
        POINT(2),
        LINE_AND_POINT(3);

        public int code;

        GraphType(int code){
            this.code = code;
        }
    }
}
