// Stand-in for the ads SDK's internals (not rebuilt): only what the library pieces in app/support call.
package app.core;

import java.io.IOException;

public class ParsingException extends IOException {
    public ParsingException(String message, Throwable cause) { super(message, cause); }

    public static ParsingException unsupported(String message) { return new ParsingException(message, null); }

    public static ParsingException malformed(String message, Throwable cause) { return new ParsingException(message, cause); }
}
