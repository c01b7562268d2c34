package app.bus;

public enum DeviceType {
    /** Unspecified */
    UNKNOWN,

    /** Bluetooth device */
    BLE,

    HID,

    OSC,

    MEAS,

    OWEN,

    MODBUS,

    UCOM,

    /** Virtual device */
    VIRTUAL;
}
