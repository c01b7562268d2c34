/*
 * Maps a fixed palette of color values to string resource ids for the color names, and turns that
 * map into display names through ContextHelper. The LinkedHashMap keeps insertion order, so
 * getLocalizedColorNames returns colors in the order the constructor adds them. getInstance never
 * creates an object: it throws until the static instance field has been assigned.
 */
package app.device;

import android.graphics.Color;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.rl.rl4.R;

public class ColorHelper {
    /**
     * Keys are the ints from Color.parseColor, which for "#RRGGBB" strings carry a fully opaque
     * alpha, so a lookup must pass the same opaque value to match.
     */
    public final LinkedHashMap<Integer, Integer> colorResources = new LinkedHashMap<>();
    public int lastIndex = -1;
    public static ColorHelper instance;

    /**
     * Throws a RuntimeException when instance is still null.
     */
    public synchronized static ColorHelper getInstance(){
        if(instance == null)
            throw new RuntimeException("ColorHelper not initialized");

        return instance;
    }

    public ColorHelper(){
        // Each put adds one palette entry in display order; putting an existing key again would
        // replace its name but keep its original position.
        colorResources.put(Color.parseColor("#FFFFFF"), R.string.WHITE);
        colorResources.put(Color.parseColor("#004FFF"), R.string.BLUE);
        colorResources.put(Color.parseColor("#FF00BD"), R.string.PINK);
        colorResources.put(Color.parseColor("#A8FF00"), R.string.LIGHT_GREEN);
        colorResources.put(Color.parseColor("#00DEFC"), R.string.LIGHT_BLUE);
        colorResources.put(Color.parseColor("#F95900"), R.string.ORANGE);
        colorResources.put(Color.parseColor("#02B718"), R.string.GREEN);
        colorResources.put(Color.parseColor("#A3B4B5"), R.string.GRAY);
        colorResources.put(Color.parseColor("#FAE804"), R.string.YELLOW);
        colorResources.put(Color.parseColor("#8F00FF"), R.string.PURPLE);
        colorResources.put(Color.parseColor("#FF0000"), R.string.RED);
        colorResources.put(Color.parseColor("#00FFAA"), R.string.MINT);
        colorResources.put(Color.parseColor("#F5A5C8"), R.string.LIGHT_PINK);
        colorResources.put(Color.parseColor("#0D897F"), R.string.DARK_TURQUOISE);
        colorResources.put(Color.parseColor("#618EE3"), R.string.CORNFLOWER);
        colorResources.put(Color.parseColor("#F9BF9F"), R.string.PEACH);
        colorResources.put(Color.parseColor("#D1E49D"), R.string.PISTACHIO);
        colorResources.put(Color.parseColor("#068E30"), R.string.DARK_GREEN);
        colorResources.put(Color.parseColor("#FFAD00"), R.string.AMBER);
        colorResources.put(Color.parseColor("#C8A1FA"), R.string.MAUVE);

    }

    /**
     * Возвращает список цветов с переведенными названиями цветов
     * @return список цветов с переведенными названиями цветов
     */
    public LinkedHashMap<Integer, String> getLocalizedColorNames(){
        // ContextHelper must already be initialized, or its getInstance throws here.
        ContextHelper ch = ContextHelper.getInstance();
        LinkedHashMap<Integer, String> res = new LinkedHashMap<>();
        for(Map.Entry<Integer, Integer> entry : colorResources.entrySet()){
            res.put(entry.getKey(), ch.getString(entry.getValue()));
        }

        return res;
    }

    /**
     * Returns -1 for any color that is not a key, for example one with a non-opaque alpha or a
     * shade not listed; the Integer is unboxed only after the null check.
     */
    public int getColorResource(int color){
        Integer colorResource = colorResources.get(color);
        if(colorResource == null) return -1;
        else return colorResource;
    }
}
