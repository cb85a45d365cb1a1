/*
 * Contract for a frame payload: report its byte length, write itself into a buffer, and check a
 * MIC value.
 */
package drivers.lorawan.model;

import java.nio.ByteBuffer;

public interface FRMPayload {
	
	int length() throws MalformedPacketException;
	
	void toRaw(ByteBuffer buffer) throws MalformedPacketException;
	
	boolean validateMic(short mic) throws MalformedPacketException;
}
