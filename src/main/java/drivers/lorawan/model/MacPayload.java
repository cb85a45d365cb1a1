/*
 * Parses the bytes between MHDR and MIC according to the owning frame's message type. A data
 * message gets a frame header, an optional port and a DataPayload. RFU and proprietary messages
 * are built reflectively from classes registered through the static setters; these classes are
 * shared by every instance and must be set before parsing. Any other type throws.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;

/** MACPayload: FHDR | FPort | FRMPayload for data messages; RFU and proprietary messages go to the classes set for them. */
public class MacPayload {

    /**
     * While this is null, frames of that type are rejected as unsupported.
     */
    private static Class<? extends RFUPayload> rfuPayloadClass;
    private static Class<? extends ProprietaryPayload> proprietaryPayloadClass;

    private final PhyPayload phy;
    private FHDR fhdr;
    private int fPort = -1;
    private final FRMPayload payload;

    MacPayload(PhyPayload phy, ByteBuffer bb) throws MalformedPacketException {
        this.phy = phy;
        MType type = phy.getMType();
        if (type.isData()) {
            fhdr = new FHDR(bb);
            // FPort is read only when bytes follow the header. Otherwise it stays -1 and
            // DataPayload gets an empty remainder.
            if (bb.hasRemaining()) fPort = bb.get() & 0xff;
            payload = new DataPayload(this, bb);
        } else if (type == MType.RFU && rfuPayloadClass != null) {
            payload = create(rfuPayloadClass, bb);
        } else if (type == MType.PROPRIETARY && proprietaryPayloadClass != null) {
            payload = create(proprietaryPayloadClass, bb);
        } else {
            throw new MalformedPacketException("unsupported message type " + type);
        }
    }

    private FRMPayload create(Class<? extends FRMPayload> c, ByteBuffer bb) throws MalformedPacketException {
        try {
            // The registered class needs a public (MacPayload, ByteBuffer) constructor. Any
            // failure, including an exception thrown by that constructor, becomes a
            // MalformedPacketException.
            return c.getConstructor(MacPayload.class, ByteBuffer.class).newInstance(this, bb);
        } catch (Exception e) {
            throw new MalformedPacketException(e);
        }
    }

    public static void setRFUPayloadClass(Class<? extends RFUPayload> c) {
        rfuPayloadClass = c;
    }

    public static void setProprietaryPayloadClass(Class<? extends ProprietaryPayload> c) {
        proprietaryPayloadClass = c;
    }

    public PhyPayload getPhy() {
        return phy;
    }

    /**
     * This is null for RFU and proprietary messages.
     */
    public FHDR getFhdr() {
        return fhdr;
    }

    /** FPort 0..255, -1 when the frame has none. */
    public int getfPort() {
        return fPort;
    }

    public FRMPayload getPayload() {
        return payload;
    }
}
