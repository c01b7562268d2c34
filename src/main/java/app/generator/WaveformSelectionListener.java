/*
 * Callback that receives a selected waveform index as an int.
 */
package app.generator;

public interface WaveformSelectionListener {
    void onWaveformSelected(int waveformIndex);
}
