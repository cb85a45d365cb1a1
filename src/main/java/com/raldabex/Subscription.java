package com.raldabex;

/*
 * Client interface to handle I/O Interfaces
 */
class Subscription {
static final int USHORT = 0, UINT = 1, ULONG = 2, SHORT = 3, INT = 4, LONG = 5, FLOAT = 6, HEX = 7, BITS = 8;	// register formats
int address; 		// Address sent by client
byte type;          // Subscription type

Subscription (int address, int type) {
   this.address = address;
   // Narrowed to a byte, so values above 127 wrap to negative. The format constants 0-8 fit.
   this.type = (byte)type;
}   
}
