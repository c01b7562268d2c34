/*
 * Actions the list presenter asks of its view: refresh, empty state and animated selection.
 */
package app.links;

import app.touch.SwipeDirection;

public interface LinkListView {
    void refreshLinkList();
    void showEmptyState();
    void animateLinkSelection(SwipeDirection direction, Link link);
}
