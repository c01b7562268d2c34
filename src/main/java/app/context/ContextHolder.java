/*
 * Holds one process-wide Application reference and reads text out of raw resources. initialize
 * must run before getInstance, which throws until then, and only the first initialize call takes
 * effect. loadRawConfig uses reflection to walk the fields of R.raw and opens the first resource
 * whose field name contains the lowercased filter. It returns that resource's text together with
 * the part of its name that follows the filter.
 */
package app.context;

import android.app.Application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

import app.log.Logger;
import ru.rl.rl4device.R;

/**
 * A context holder
 */

public class ContextHolder {
    
    /**
     * Shared holder; null until initialize creates it.
     */
    public static ContextHolder instance;
    
    public Application application;
    
    public ContextHolder(Application application) {
        this.application = application;
    }
    
    /**
     * Get instance
     *
     * @return instance
     */
    public synchronized static ContextHolder getInstance() {
        // Fails instead of creating one lazily, because no Application is at hand here to build
        // it.
        if (instance == null) {
            throw new RuntimeException("Context helper not initialized");
        }
        
        return instance;
    }
    
    /**
     * Initialize class
     *
     * @param application application
     */
    public synchronized static void initialize(Application application) {
        // Later calls are ignored, so a second Application passed in never replaces the first.
        if (instance == null) {
            instance = new ContextHolder(application);
        }
    }
    
    /**
     * Load raw data
     *
     * @param filter part of the raw resource name
     * @return resource content and the rest of its name, or an empty array
     */
    public String[] loadRawConfig(String filter) {
        // Android raw resource names are lowercase, so lowering the filter lets a mixed-case
        // filter still match.
        String lowerFilter = filter.toLowerCase();
        
        // Java does not fix the order of getFields, so when several names match, which one is
        // returned is not fixed.
        for (Field field : R.raw.class.getFields()) {
            try {
                String fileName = field.getName();
                if (!fileName.contains(lowerFilter)) {
                    continue;
                }
                
                // getInt(null) reads the static resource ID; any exception from here down is
                // caught for this field alone, and the scan moves on to the next field.
                InputStream inputStream = application.getResources().openRawResource(field.getInt(null));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                
                String line;
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        // Remove byte order mark
                        if (line.startsWith("\ufeff")) {
                            line = line.replace("\ufeff", "");
                        }
                        
                        // Add new line if this is not XML tag
                        if (!line.startsWith("<")) {
                            builder.append("\n");
                        }
                        
                        // Append line
                        builder.append(line);
                    }
                    
                } catch (IOException e) {
                    // A read error is logged and whatever text was read so far is still returned.
                    Logger.logDebugThrowable(e);
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Logger.logDebugThrowable(e);
                    }
                }
                
                // Text after the first match of the filter. For example, name "sensor_cfg_temp"
                // with filter "cfg" gives "_temp", then "temp" after the underscore is dropped; if
                // the filter ends the name, the filter itself is returned instead.
                String suffix = fileName.substring(fileName.indexOf(lowerFilter) + lowerFilter.length());
                if (suffix.startsWith("_")) {
                    suffix = suffix.substring(1);
                }
                
                return new String[]{builder.toString(), suffix.isEmpty() ? lowerFilter : suffix};
                
            } catch (Exception e) {
                Logger.logDebugThrowable(e);
            }
        }
        
        // Reached when no name matches or every matching resource threw.
        return new String[]{};
    }
}
