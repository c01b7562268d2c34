package app.links;

/**
 * Marker interface for communication from Presenter to its View
 */
public interface LinkListScreen {
}
