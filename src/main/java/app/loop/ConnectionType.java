/*
 * Two connection kinds, desktop and Bluetooth, in declared order.
 */
package app.loop;

public enum ConnectionType
{
	DESKTOP,
	BLUETOOTH
}
