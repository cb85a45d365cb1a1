/*
 * Holds cached camera bytes with their creation time; the no-argument form instead stamps preset
 * with the current time and leaves timestamp zero.
 */
package com.raldabex;

public class CameraCache {

  public byte[] data;
  public long timestamp;
  public long preset;

  public CameraCache() { 
    timestamp = 0;
    preset = System.currentTimeMillis();
  }

  public CameraCache(byte[] data) {
    this.data = data;
    this.timestamp = System.currentTimeMillis();
    this.preset = 0;
  }
}
