/*
 * Callback told whether something became visible (true) or hidden (false).
 */
package app.loop;

public abstract interface VisibilityListener
{
	public abstract void onVisibility(boolean visible);
}
