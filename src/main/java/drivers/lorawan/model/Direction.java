/*
 * Direction of a frame, each with a one-byte code: DOWN is 0x01, UP is 0x00.
 */
package drivers.lorawan.model;

public enum Direction {
    
    DOWN (0x01),
    UP (0x00);
    
    private Direction(int number) {
        this.value = (byte) number;
    }
    
    public byte value() {
        return this.value;
    }
    
    
    private final byte value;
    
}
