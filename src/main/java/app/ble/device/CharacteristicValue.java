/*
 * Pairs a characteristic UUID with its raw byte value, under the name field inherited from
 * NameHolder.
 */
package app.ble.device;

public class CharacteristicValue extends NameHolder {
    public String uuid;
    public byte[] value;

    public CharacteristicValue(String name, String uuid, byte[] value) {
        this.name = name;
        this.uuid = uuid;
        this.value = value;
    }
}
