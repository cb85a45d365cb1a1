package drivers.lorawan.model;

import java.nio.ByteBuffer;

/** Frame header: DevAddr (4, little endian on the wire) | FCtrl | FCnt (2) | FOpts (0..15). */
public class FHDR {

    private final byte[] devAddr = new byte[4];
    private final byte fCtrl;
    private final short fCnt;
    private final byte[] fOpts;

    FHDR(ByteBuffer bb) throws MalformedPacketException {
        // 7 bytes is DevAddr 4 + FCtrl 1 + FCnt 2.
        if (bb.remaining() < 7) throw new MalformedPacketException("FHDR too short");
        bb.get(devAddr);
        fCtrl = bb.get();
        // Read little endian, from the order PhyPayload sets. The short can be negative, so users
        // mask it with 0xffff.
        fCnt = bb.getShort();
        // The low 4 bits of FCtrl give FOptsLen, 0..15.
        fOpts = new byte[fCtrl & 0x0f];
        if (bb.remaining() < fOpts.length) throw new MalformedPacketException("FOpts too short");
        bb.get(fOpts);
    }

    /** The device address as it is written: 8 hex digits, most significant first. */
    public String getDevAddrHex() {
        StringBuilder sb = new StringBuilder();
        // Reverses the wire order, so bytes 01 02 03 04 give "04030201".
        for (int i = 3; i >= 0; i--) sb.append(String.format("%02x", devAddr[i] & 0xff));
        return sb.toString();
    }

    public byte[] getDevAddr() {
        return devAddr.clone();
    }

    public byte getfCtrl() {
        return fCtrl;
    }

    public short getfCnt() {
        return fCnt;
    }

    public byte[] getfOpts() {
        return fOpts.clone();
    }
}
