package com.raldabex;

/*
 * Client interface to handle I/O Interfaces
 */
class Subscription {
int address; 		// Address sent by client
byte type;          // Subscription type

Subscription (int address, int type) {
   this.address = address;
   this.type = (byte)type;
}   
}
