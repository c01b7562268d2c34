package app.links;

/**
 * Declares no members; LinkSensorPresenter casts implementers to LinkSettingsFragment.
 */
public interface SensorHost {
}
