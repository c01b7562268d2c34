/*
 * Callback for objects that react when Back is pressed.
 */
package app.loop;

public abstract interface BackPressListener
{
	public abstract void onBackPressed();
}
