/*
 * Declares nothing; the presenter casts it to SamplingFrequencyFragment before use.
 */
package app.desktop.sensor;

public interface SamplingFrequencyView
{
}
