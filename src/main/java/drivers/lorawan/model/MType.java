/*
 * Maps the three high bits of an MHDR byte to one of eight message types, each with its code and
 * link direction, and marks the four data types that carry a frame header.
 */
package drivers.lorawan.model;

/** Message type: the 3 high bits of MHDR. */
public enum MType {

    JOIN_REQUEST(0x00, Direction.UP),
    JOIN_ACCEPT(0x01, Direction.DOWN),
    UNCONF_DATA_UP(0x02, Direction.UP),
    UNCONF_DATA_DOWN(0x03, Direction.DOWN),
    CONF_DATA_UP(0x04, Direction.UP),
    CONF_DATA_DOWN(0x05, Direction.DOWN),
    RFU(0x06, Direction.UP),
    PROPRIETARY(0x07, Direction.UP);

    private MType(int value, Direction direction) {
        this.value = (byte) value;
        this.direction = direction;
    }

    public static MType from(byte mhdr) {
        // This relies on declaration order, since the ordinal equals the code. For example, 0x40
        // >> 5 = 2 gives UNCONF_DATA_UP, and the mask turns a sign-extended byte such as 0xE0 into
        // 7, which gives PROPRIETARY.
        return values()[(mhdr >> 5) & 0x07];
    }

    public byte value() {
        return value;
    }

    public Direction direction() {
        return direction;
    }

    public boolean isData() {
        return this == UNCONF_DATA_UP || this == UNCONF_DATA_DOWN || this == CONF_DATA_UP || this == CONF_DATA_DOWN;
    }

    private final byte value;
    private final Direction direction;
}
