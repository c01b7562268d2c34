package app.logging.ui;

/**
 * Implementers must handle both start and stop; nothing here orders them.
 */
public abstract interface Lifecycle
{
	public abstract void onStart();

	public abstract void onStop();
}
