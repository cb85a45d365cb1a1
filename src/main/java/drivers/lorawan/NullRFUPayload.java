/*
 * Empty RFUPayload implementation: constructors store nothing, toRaw adds no bytes, length reports
 * zero and validateMic always fails.
 */
package drivers.lorawan;

import drivers.lorawan.model.MacPayload;
import drivers.lorawan.model.MalformedPacketException;
import drivers.lorawan.model.RFUPayload;

import java.nio.ByteBuffer;

public class NullRFUPayload implements RFUPayload {

	@Override
	public boolean validateMic(short _highBitsFCnt) throws MalformedPacketException {
		return false;
	}

	@Override
	public void toRaw(ByteBuffer _bb) throws MalformedPacketException {
	}
	
	/**
	 * Neither argument is read, so the raw buffer's position does not move.
	 */
	public NullRFUPayload(MacPayload _mac, ByteBuffer _raw) throws MalformedPacketException {
	}
	
	public NullRFUPayload(MacPayload _mac) {
	}
	
	public NullRFUPayload() {
	}
	
	@Override
	public int length() throws MalformedPacketException {
		return 0;
	}
}
