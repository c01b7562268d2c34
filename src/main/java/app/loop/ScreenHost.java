/*
 * Adds no methods beyond BackPressListener's Back key callback.
 */
package app.loop;

public abstract interface ScreenHost extends BackPressListener
{
}
