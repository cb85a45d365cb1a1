/*
 * Bundles one frame's bytes with its date text and MIME type.
 */
package com.raldabex;

public class CameraFrame {

  public byte[] data;
  public String date;
  public String mimetype;

  public CameraFrame(byte[] data, String date, String mimetype) {
    this.data = data;
    this.date = date;
    this.mimetype = mimetype;
  }
}
