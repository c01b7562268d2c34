/*
 * Callbacks that report, by link id, a change to a link's sensors or caption.
 */
package app.links;

import java.util.UUID;

public interface LinkEventListener {
    void onLinkSensorsChanged(UUID linkId);
    void onLinkCaptionChanged(UUID linkId);
}
