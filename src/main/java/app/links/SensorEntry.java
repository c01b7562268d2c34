/*
 * One sensor in a link: its channel uuid and its axis state, Y1 by default.
 */
package app.links;

import java.util.UUID;

public class SensorEntry {
	public SensorEntry(UUID sensorId) {
		super();
		this.sensorId = sensorId;
	}

	public UUID sensorId;
	public SensorState state = SensorState.Y1;
}
