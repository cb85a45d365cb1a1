/*
 * Exposes the networx web object, configured from networx.ini through CSX75.
 */
package com.raldabex;

public class Networx extends CSX75 {
  
  public static final String WebObjects[] = { "networx" };  
  
  @Override
  protected String getIniFile() {
    return "networx.ini";
  }
  
}
