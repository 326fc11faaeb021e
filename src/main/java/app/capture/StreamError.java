/*
 * A stream error as the error dialog shows it: the message, the detail from the exception, and the
 * category and code that name it.
 */
package app.capture;

public final class StreamError {
    public final String message;
    public final String detail;
    public final int category;
    public final int code;
    public StreamError(String message, String detail, int category, int code) { this.message = message; this.detail = detail; this.category = category; this.code = code; }
}
