/*
 * Holds a Modbus device's coil, discrete-input and register tables in memory, plus the subscribed
 * addresses for each table.
 */
package com.raldabex;

import java.util.HashSet;
import java.util.Hashtable;

// Modbus devices coils and registers
class DeviceData {
  /**
   * One flag per 16-bit address, so indexes 0 to 65535 cover the whole range.
   */
  boolean[] coils = new boolean[65536];
  boolean[] discreteInputs = new boolean[65536];
  /**
   * Two bytes per 16-bit register: 65536 registers times 2 gives 131072 bytes.
   */
  byte[] holdingregisters = new byte[131072];
  byte[] inputregisters = new byte[131072];

  HashSet<Integer> coilsSubscriptions = new HashSet<Integer>();
  HashSet<Integer> discreteInputsSubscriptions = new HashSet<Integer>();

  /**
   * Register subscriptions map each address to a Subscription object, while the coil and
   * discrete-input sets hold only addresses.
   */
  Hashtable<Integer, Subscription> holdingregistersSubscriptions = new Hashtable<Integer,Subscription>();
  Hashtable<Integer, Subscription> inputregistersSubscriptions = new Hashtable<Integer, Subscription>();
}
