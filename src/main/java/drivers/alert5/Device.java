/*
 * Holds the text description of a single device.
 */
package drivers.alert5;

public class Device {
    public String desc;

    public Device(String desc) {
        this.desc = desc;
    }
}
