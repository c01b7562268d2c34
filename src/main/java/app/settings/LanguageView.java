/*
 * Empty marker interface for the language settings view.
 */
package app.settings;

public interface LanguageView {


}
