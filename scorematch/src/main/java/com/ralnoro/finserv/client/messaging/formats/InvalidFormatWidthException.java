/*
 * Runtime exception thrown for a rejected format width, carrying that width both in its
 * MessageFormat message and through getWidth.
 */
package com.ralnoro.finserv.client.messaging.formats;

import java.text.MessageFormat;

public class InvalidFormatWidthException extends RuntimeException {
 private static final long serialVersionUID = 1L;
 private final int width;

 private static String errorMessage(final int width) {
  String template = "{0} is not a valid format width";
  String message = MessageFormat.format(template, width);
  return message;
 }
 public InvalidFormatWidthException(final int width) {
  super(errorMessage(width));
  this.width = width;
 }
 public int getWidth() {
  return width;
 }

}
