/*
 * Checked exception for packets that cannot be parsed or built, carrying an optional message or
 * cause.
 */
package drivers.lorawan.model;

public class MalformedPacketException extends Exception {

    private static final long serialVersionUID = 1L;

    public MalformedPacketException() {
    }
    
    public MalformedPacketException(String msg) {
        super(msg);
    }
    
    public MalformedPacketException(Throwable e) {
        super(e);
    }
    
}
