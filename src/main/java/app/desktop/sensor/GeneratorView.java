/*
 * Declares nothing; presenters cast it to GeneratorFragment before use.
 */
package app.desktop.sensor;

public interface GeneratorView
{
}
