package scan;

/**
 * Why a scan could not start.
 */
public enum BluetoothState {
    /**
     * This is reported when there is no adapter, it is off, or it has no LE scanner.
     */
    BLUETOOTH_OFF
}
