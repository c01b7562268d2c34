/*
 * Nine list modes; fragment arguments pass one by its ordinal.
 */
package app.sensor.list;

public enum SensorListMode {
    DEFAULT,
    GRAPH_SETTINGS,
    SAMPLING_FREQUENCY,
    VISIBLE_INTERVAL,
    SI,
    MODE,
    EXPERIMENT,
    EXPERIMENT_SETTINGS,
    LOGGING;
}
