/*
 * Marker type with no methods; the presenter casts it to GeneratorChannelFragment to reach the
 * widgets.
 */
package app.generator;

public interface GeneratorChannelView {
}
