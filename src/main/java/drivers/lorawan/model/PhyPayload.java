/*
 * Splits a raw frame into MHDR, the MACPayload bytes and the trailing four-byte MIC, keeping MHDR
 * plus MACPayload together for MIC checks.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** A LoRaWAN PHYPayload: MHDR | MACPayload | MIC. */
public class PhyPayload {

    private final byte mhdr;
    private final MType mType;
    private final MacPayload mac;
    private final byte[] mic;
    final byte[] message;	// MHDR | MACPayload, the bytes the MIC covers

    private PhyPayload(byte[] raw) throws MalformedPacketException {
        // Five bytes is the minimum: one MHDR byte plus four MIC bytes.
        if (raw.length < 5) throw new MalformedPacketException("too short");
        mhdr = raw[0];
        MajorVersion.from(mhdr);
        mType = MType.from(mhdr);
        message = Arrays.copyOf(raw, raw.length - 4);
        mic = Arrays.copyOfRange(raw, raw.length - 4, raw.length);
        // The view starts after MHDR and stops before the MIC. The order is set after slice
        // because slice returns a big-endian buffer.
        ByteBuffer bb = ByteBuffer.wrap(message, 1, message.length - 1).slice().order(ByteOrder.LITTLE_ENDIAN);
        // This must stay last: MacPayload reads getMType from the object being built.
        mac = new MacPayload(this, bb);
    }

    public static PhyPayload parse(byte[] raw) throws MalformedPacketException {
        return new PhyPayload(raw);
    }

    public MType getMType() {
        return mType;
    }

    public MacPayload getMac() {
        return mac;
    }

    public byte[] getMic() {
        return mic.clone();
    }
}
