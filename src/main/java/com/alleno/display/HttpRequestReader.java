/*
 * Pulls an HTTP request off a stream under fixed limits: header lines via readLine, then a body of
 * known length via readBody. One twelve-second deadline, fixed when the reader is built, covers
 * every read in both phases. The header counters accumulate across all readLine calls.
 */
package com.alleno.display;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads a bounded HTTP request within a single deadline. */
final class HttpRequestReader {
    private final InputStream input;
    private final long deadline = System.nanoTime() + 12_000_000_000L;
    private int headerBytes;
    private int headerLines;

    HttpRequestReader(InputStream input) { this.input = input; }

    private void checkDeadline() throws IOException {
        if (System.nanoTime() >= deadline) throw new IOException("Request timed out");
    }

    String readLine() throws IOException {
        // The request line counts toward the 40-line cap.
        if (++headerLines > 40) throw new IOException("Too many headers");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value;
        while (true) {
            checkDeadline();
            value = input.read();
            if (value < 0) break;
            // The byte total includes line terminators, and carriage returns are dropped wherever
            // they appear, not only before a newline.
            if (++headerBytes > 16_384) throw new IOException("Headers too large");
            if (value == '\n') break;
            if (value != '\r') out.write(value);
            if (out.size() > 4_096) throw new IOException("Header line too long");
        }
        // Null means the stream ended with nothing read; a final line without a newline is still
        // returned.
        return value < 0 && out.size() == 0 ? null : out.toString(StandardCharsets.UTF_8.name());
    }

    byte[] readBody(int length) throws IOException {
        // Length must be 1 to 524288 bytes, and reads repeat until the array is full because one
        // read may return fewer bytes.
        if (length <= 0 || length > 512 * 1024) throw new IOException("Invalid body size");
        byte[] body = new byte[length];
        int offset = 0;
        while (offset < length) {
            checkDeadline();
            int read = input.read(body, offset, length - offset);
            if (read < 0) throw new IOException("Unexpected end of request body");
            offset += read;
        }
        // Reject JSON nested too deeply, ignoring brackets inside strings.
        boolean inString = false;
        boolean escaped = false;
        int depth = 0;
        for (byte value : body) {
            int c = value & 0xff;
            if (inString) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (++depth > 12) throw new IOException("JSON too deep");
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return body;
    }
}
