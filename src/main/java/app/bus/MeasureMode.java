package app.bus;

public enum MeasureMode {
    /** Continuation mode */
    Continuation,

    /** Experiment mode */
    Experiment
}
