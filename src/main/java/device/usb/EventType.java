package device.usb;

/**
 * NONE is declared first, so its ordinal is 0.
 */
public enum EventType {
	NONE, 
	BLE_READY_CHANGE, // Возможность работы с BLE
	STAND_STATE_UPDATE, // Обновление состояния стенда
	STAND_LIB_UPDATE // Обновление библиотеки стендов
}
