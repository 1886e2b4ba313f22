/*
 * Keeps the UTF-8 bytes of a string as its raw form and produces the octet-stream form through the
 * native cookRequest, which is recomputed on every getCookedBody call.
 */
package jp.obtarel.sakasho.core.http;

import unnamed.Utf8Codec;
import unnamed.RequestBody;

public class CookedRequestBody implements RequestBody {
  private final static String TAG = CookedRequestBody.class.getSimpleName();

  static {
    try {
      System.loadLibrary("sakasho");
    } catch (UnsatisfiedLinkError e) {
    }
  }

  private byte[] rawBody;

  public CookedRequestBody(final String rawData) {
    this.rawBody = Utf8Codec.encodeUtf8(rawData);
  }

  @Override public final String getContentType() {
    return "application/octet-stream";
  }

  @Override public final byte[] getCookedBody() {
    return cookRequest(this.rawBody);
  }

  @Override public final byte[] getRawBody() {
    return this.rawBody;
  }

  private native byte[] cookRequest(final byte[] arg);
}
