/*
 * Names of the log's categories and codes, as the stream-error dialog shows them.
 */
package text;

public final class Strings {
    public static String categoryName(int category) { switch (category) { case 2: return "Capture error"; case 3: return "Server error"; default: return "Error " + category; } }
    public static String codeName(int code) { switch (code) { case 1: return "Frame reader"; case 2: return "Display"; case 3: return "Frame"; case 5: return "HTTP server"; case 6: return "HTTP client"; default: return "Code " + code; } }
}
