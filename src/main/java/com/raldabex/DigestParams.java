/*
 * Plain mutable holder, with no behaviour, for the values of one digest-style authentication
 * exchange.
 */
package com.raldabex;

class DigestParams {
	String method;
	String uri;
	String user;
	String password;
	String realm;
	String qop;
	String nonce;
	String opaque;
	int counter;
	String authorization;
}
