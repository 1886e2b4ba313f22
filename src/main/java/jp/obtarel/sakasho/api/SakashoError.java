/*
 * Holds a failed call's status code, error code name and response body as text, all final and set
 * once. The two build overloads differ only in the body: raw bytes are converted through
 * Utf8Codec.decodeUtf8 at build time, so getResponseBody always returns a String whichever
 * overload made the error.
 */
package jp.obtarel.sakasho.api;

import unnamed.Utf8Codec;

/**
 * The error of a call: its status code, its error code name and the response body.
 */
public class SakashoError {
    private final int responseCode;
    private final String errorMessage;
    private final String responseBody;

    /**
     * Private, so errors are made only through build, which keeps the body conversion in one
     * place.
     */
    private SakashoError(int responseCode, String errorMessage, String responseBody) {
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
        this.responseBody = responseBody;
    }

    public static SakashoError build(int responseCode, String errorMessage, byte[] responseBody) {
        return new SakashoError(responseCode, errorMessage, Utf8Codec.decodeUtf8(responseBody));
    }

    public static SakashoError build(int responseCode, String errorMessage, String responseBody) {
        return new SakashoError(responseCode, errorMessage, responseBody);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
