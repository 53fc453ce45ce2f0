package util;

/**
 * Keys and header checks of the firmware update frames.
 */
public class OtaProtocol {

    /**
     * The base of each command type (1 app, 2 control, 3 query, 4 set, 5 answer) plus cmd;
     * -1 for any other type.
     */
    public static int makeKey(int type, int cmd) {
        // cmd is not checked, so with cmd 0x100 or more the key runs into another type's base.
        switch (type) {
            case 1:
                return 0x5000 + cmd;
            case 2:
                return 0x4300 + cmd;
            case 3:
                return 0x5100 + cmd;
            case 4:
                return 0x5300 + cmd;
            case 5:
                return 0x4100 + cmd;
            default:
                return -1;
        }
    }

    /**
     * The head 0x01 0xFE, read high byte first.
     */
    public static boolean isValidHead(short head) {
        return head == 0x01FE;
    }

    /**
     * Only answer keys, 0x41xx, are taken.
     */
    public static boolean isValidKey(short key) {
        // Only the high byte is compared, so 0x4100 to 0x41FF pass.
        return (key & 0xff00) == 0x4100;
    }
}
