/*
 * Empty interface that declares no methods for implementers.
 */
package app.loop;

public abstract interface Host
{
}
