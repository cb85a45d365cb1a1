package com.raldabex;

/**
 * The Contatto I/O server, registered in the HTTP server's hooks.
 * Its monitor and keypad join with the I/O server layer.
 */
class Contatto {
}
