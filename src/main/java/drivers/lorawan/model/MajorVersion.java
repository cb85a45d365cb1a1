/*
 * Maps the lowest two bits of an MHDR byte to a known major version; only identifier 0x00
 * (LORAWAN_R_1) is listed, so any other bit pattern throws MalformedPacketException.
 */
package drivers.lorawan.model;

public enum MajorVersion {
    
    LORAWAN_R_1((byte) 0x00);
    
    private MajorVersion(byte identifier) {
        this.identifier = identifier;
    }
    
    public static MajorVersion from(byte mhdr) throws MalformedPacketException {
        final byte mVersion = (byte) -(0x03 & mhdr);
        for(MajorVersion v : MajorVersion.values()) {
            if(v.identifier == mVersion) return v;
        }
        throw new MalformedPacketException("Major");
    }
    
    private final byte identifier;
}
