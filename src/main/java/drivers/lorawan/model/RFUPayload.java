/*
 * Marker subtype of FRMPayload that declares no members of its own.
 */
package drivers.lorawan.model;

public interface RFUPayload extends FRMPayload {

}
