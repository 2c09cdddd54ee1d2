/*
 * Pairs a downloaded body stream with its byte count; the tests read a 206 body of llo with a
 * length of 3.
 */
package app.stream;

import java.io.InputStream;

public class StreamResponse {

    private final InputStream stream;
    private final long length;

    public StreamResponse(InputStream stream, long length) {
        this.stream = stream;
        this.length = length;
    }

    public InputStream getStream() {
        return stream;
    }

    // -1 when unknown
    public long getLength() {
        return length;
    }
}
