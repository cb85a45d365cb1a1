/*
 * Holds the encrypted FRMPayload of a parsed frame and does the crypto around it. validateMic and
 * getClearPayload rebuild the 32-bit frame counter from the given high bits and the header's low
 * 16, using keys the caller must set first. toRawDown builds, encrypts and signs a downlink. crypt
 * and mic both use block, which lays out the 16-byte A_i and B0 blocks.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The FRMPayload of a data message, encrypted as on the wire (LoRaWAN 1.0: AES-128 keystream blocks A_i,
 * MIC = first 4 bytes of AES-CMAC(NwkSKey, B0 | MHDR | MACPayload)).
 */
public class DataPayload implements FRMPayload {

    private final MacPayload mac;
    private final byte[] payload;
    private byte[] nwkSKey;
    private byte[] appSKey;

    DataPayload(MacPayload mac, ByteBuffer bb) {
        this.mac = mac;
        // Takes every remaining byte of the buffer, leaving it empty.
        payload = new byte[bb.remaining()];
        bb.get(payload);
    }

    public MacPayload getMac() {
        return mac;
    }

    public void setNwkSKey(byte[] nwkSKey) {
        this.nwkSKey = nwkSKey;
    }

    public void setAppSKey(byte[] appSKey) {
        this.appSKey = appSKey;
    }

    @Override
    public int length() {
        return payload.length;
    }

    @Override
    public void toRaw(ByteBuffer buffer) {
        buffer.put(payload);
    }

    /** True when the MIC of the frame matches, the frame counter being _highBitsFCnt << 16 | FCnt. */
    @Override
    public boolean validateMic(short _highBitsFCnt) throws MalformedPacketException {
        // setNwkSKey must come first; without it the check throws.
        if (nwkSKey == null) throw new MalformedPacketException("no NwkSKey");
        PhyPayload phy = mac.getPhy();
        byte[] mic = mic(nwkSKey, phy.getMType().direction(), mac.getFhdr().getDevAddr(), fCnt(_highBitsFCnt), phy.message);
        return Arrays.equals(mic, phy.getMic());
    }

    /** The decrypted FRMPayload (with the NwkSKey on port 0, else the AppSKey). */
    public byte[] getClearPayload(short _highBitsFCnt) throws MalformedPacketException {
        byte[] key = mac.getfPort() == 0 ? nwkSKey : appSKey;
        if (key == null) throw new MalformedPacketException("no key");
        return crypt(key, mac.getPhy().getMType().direction(), mac.getFhdr().getDevAddr(), fCnt(_highBitsFCnt), payload);
    }

    private long fCnt(short highBits) {
        // The masks stop sign extension. High bits 1 with FCnt 0x0003 give 0x10003, and high bits
        // (short) 0x8000 give 0x80000000 plus the low bits, not a negative value.
        return ((highBits & 0xffffL) << 16) | (mac.getFhdr().getfCnt() & 0xffffL);
    }

    /**
     * A data down message: MHDR | DevAddr | FCtrl | FCnt | [FPort | encrypted data] | MIC.
     * fPort -1 leaves port and data out.
     */
    public static byte[] toRawDown(boolean confirmed, byte[] devAddr, byte fCtrl, long fCnt, int fPort, byte[] data, byte[] nwkSKey, byte[] appSKey) throws MalformedPacketException {
        // 8 is MHDR 1 + DevAddr 4 + FCtrl 1 + FCnt 2, with no FOpts. Port 1 with 5 data bytes
        // gives 14, and 4 more are allocated for the MIC.
        int len = 8 + (fPort < 0 ? 0 : 1 + data.length);
        ByteBuffer bb = ByteBuffer.allocate(len + 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) ((confirmed ? MType.CONF_DATA_DOWN : MType.UNCONF_DATA_DOWN).value() << 5));
        bb.put(devAddr);
        bb.put(fCtrl);
        // Only the low 16 bits go on the wire, little endian; the full value enters encryption and
        // the MIC.
        bb.putShort((short) fCnt);
        if (fPort >= 0) {
            bb.put((byte) fPort);
            bb.put(crypt(fPort == 0 ? nwkSKey : appSKey, Direction.DOWN, devAddr, fCnt, data));
        }
        // The MIC covers the first len bytes and then fills the last 4. The whole backing array is
        // returned.
        byte[] message = Arrays.copyOf(bb.array(), len);
        bb.put(mic(nwkSKey, Direction.DOWN, devAddr, fCnt, message));
        return bb.array();
    }

    private static byte[] block(int first, Direction dir, byte[] devAddr, long fCnt, int last) {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // 1 + 4 zero bytes + direction + DevAddr 4 + FCnt 4 little endian + 0 + last = 16 bytes.
        b.put((byte) first).putInt(0).put(dir.value()).put(devAddr).putInt((int) fCnt).put((byte) 0).put((byte) last);
        return b.array();
    }

    private static byte[] crypt(byte[] key, Direction dir, byte[] devAddr, long fCnt, byte[] data) throws MalformedPacketException {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] r = new byte[data.length];
            for (int i = 0; i < data.length; i += 16) {
                // One keystream block per 16 data bytes, numbered from 1, so 20 bytes use blocks 1
                // and 2, the second for 4 bytes. The same XOR both encrypts and decrypts.
                byte[] s = aes.doFinal(block(0x01, dir, devAddr, fCnt, i / 16 + 1));
                for (int j = i; j < data.length && j < i + 16; j++) r[j] = (byte) (data[j] ^ s[j - i]);
            }
            return r;
        } catch (Exception e) {
            // Any cipher failure, such as a key of the wrong length, is reported as a
            // MalformedPacketException.
            throw new MalformedPacketException(e);
        }
    }

    private static byte[] mic(byte[] nwkSKey, Direction dir, byte[] devAddr, long fCnt, byte[] message) {
        CMac cmac = new CMac(new AESEngine());
        cmac.init(new KeyParameter(nwkSKey));
        // B0's last byte is the message length. The CMAC runs over B0, then the message, and is
        // cut to 4 bytes.
        byte[] b0 = block(0x49, dir, devAddr, fCnt, message.length);
        cmac.update(b0, 0, b0.length);
        cmac.update(message, 0, message.length);
        byte[] out = new byte[cmac.getMacSize()];
        cmac.doFinal(out, 0);
        return Arrays.copyOf(out, 4);
    }
}
