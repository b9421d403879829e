/*
 * Checked exception the file store raises, with a message and optionally its cause.
 */
package com.calrotor.fileserver.exception;

public class FileServerException extends Exception {

  private static final long serialVersionUID = 1L;

  public FileServerException(String message) {
    super(message);
  }

  public FileServerException(String message, Throwable cause) {
    super(message, cause);
  }
}
