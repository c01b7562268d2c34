package app.osc;

/**
 * Marker for the channel colour screen. The presenter casts it to ChannelColorFragment.
 */
public interface ColorSelectionView {
}
