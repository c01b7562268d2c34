package app.logging.ui;

/**
 * Implementers must handle both the sampling row and the start of logging; nothing orders them.
 */
public abstract interface Lifecycle
{
	public abstract void showLoggerSampling();

	public abstract void onStartLogging();
}
