/*
 * IOException carrying a numeric HTTP status, with the message "HTTP " followed by that code.
 */
package pw.gleb.hybrid;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
