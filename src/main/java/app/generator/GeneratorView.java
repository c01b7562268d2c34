/*
 * Marker type for the generator screen; it declares no methods.
 */
package app.generator;

public interface GeneratorView {
}
