package jp.obtarel.sakasho.core.network;

/**
 * Thrown by the native decoder for a response body that is not in the protocol's encoding.
 */
public class InvalidResponseException extends Exception {
  private static final long serialVersionUID = 1L;

  public InvalidResponseException(final String message) {
    super(message);
  }
}
