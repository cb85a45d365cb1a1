/*
 * Empty ProprietaryPayload implementation: every constructor keeps nothing, toRaw writes no bytes,
 * length is zero and MIC validation always returns false.
 */
package drivers.lorawan;

import drivers.lorawan.model.MacPayload;
import drivers.lorawan.model.MalformedPacketException;
import drivers.lorawan.model.ProprietaryPayload;

import java.nio.ByteBuffer;

public class NullProprietaryPayload implements ProprietaryPayload {

	@Override
	public boolean validateMic(short _highBitsFCnt) throws MalformedPacketException {
		return false;
	}

	@Override
	public void toRaw(ByteBuffer _bb) throws MalformedPacketException {
	}
	
	/**
	 * Takes a MAC payload and raw buffer but reads nothing, so the buffer position is left
	 * unchanged.
	 */
	public NullProprietaryPayload(MacPayload _mac, ByteBuffer _raw) throws MalformedPacketException {
	}
	
	public NullProprietaryPayload(MacPayload _mac) {
	}
	
	public NullProprietaryPayload() {
	}
	
	@Override
	public int length() throws MalformedPacketException {
		return 0;
	}
}
