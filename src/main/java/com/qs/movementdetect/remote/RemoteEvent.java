/*
 * Carries one connector event to observers: a status code, a text message and optional data. Codes
 * are negative for failures, 0 for undefined and positive for progress. The two-argument
 * constructor leaves data null.
 */
package com.qs.movementdetect.remote;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RemoteEvent<T> {
  public static final int UNDIFINED = 0, CONNECT_FAILED = -1, CONNECT_TIMEOUT = -2,
      CONNECTING = 1, CONNECTED = 2,
      SEND_FAILED = -3, SEND_TIMEOUT = -4,
      SENDING = 3, SENDED = 4,
      RECEIVED = 5, CLOSING = 10, CLOSED = 11;
  /**
   * Source-retention annotation that lets lint check int parameters against these codes; it does
   * not exist at runtime.
   */
  @IntDef({UNDIFINED, CLOSED, CLOSING, SENDING, SENDED, RECEIVED,
      CONNECTING, CONNECTED,
      CONNECT_TIMEOUT, CONNECT_FAILED, SEND_TIMEOUT, SEND_FAILED}) @Retention(
      RetentionPolicy.SOURCE) public @interface RemoteEventType {

  }

  public int code;
  public String message;
  public T data;

  public RemoteEvent(int code, String message, T data) {
    this.code = code;
    this.message = message;
    this.data = data;
  }

  public RemoteEvent(int code, String message) {
    this.code = code;
    this.message = message;
  }

}
