/*
 * Runtime exception for a decimal count that a formatter rejects. Its message is built with
 * MessageFormat, and the offending width and decimals stay readable through getters.
 */
package com.ralnoro.finserv.client.messaging.formats;

import java.text.MessageFormat;

public class InvalidFormatDecimalsException extends RuntimeException {
 private static final long serialVersionUID = 1L;
 private final int width, dec;

 private static String errorMessage(final int dec) {
  String template = "{0} is not a valid number of decimals";
  String message = MessageFormat.format(template, dec);
  return message;
 }

 private static String errorMessage(final int width, final int dec) {
  // {0} takes width and {1} takes dec, matching the argument order passed to format.
  String template = "{1} is not a valid number of decimals when width is {0}";
  String message = MessageFormat.format(template, width, dec);
  return message;
 }

 public InvalidFormatDecimalsException(final int width, final int dec) {
  super(errorMessage(width, dec));
  this.width = width;
  this.dec = dec;
 }

 public InvalidFormatDecimalsException(final int dec) {
  super(errorMessage(dec));
  // The single-argument form has no width to report, so getWidth returns 0 for it.
  this.width = 0;
  this.dec = dec;
 }

 public int getWidth() {
  return width;
 }

 public int getDecimals() {
  return dec;
 }

}
