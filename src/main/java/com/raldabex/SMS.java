/*
 * Serializable record whose final fields hold a message's number, text and date strings.
 */
package com.raldabex;

import java.io.Serializable;

class SMS implements Serializable {

  static final long serialVersionUID = 1L;

  final String number;
  final String text;
  final String date;

  SMS(String number, String text, String date) {
    this.number = number;
    this.text = text;
    this.date = date;
  }

}
