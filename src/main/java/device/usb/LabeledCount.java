/*
 * Pairs a text label with an integer count.
 */
package device.usb;

public class LabeledCount {
	public String text;
	public int count;

	public LabeledCount(String text, int count) {
		this.text = text;
		this.count = count;
	}
}
