package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;

import okhttp3.Response;

// The body of a response; closing it closes the response
public class ResponseStream extends FilterInputStream {

    private final Response response;

    public ResponseStream(Response response) {
        super(response.body().byteStream());
        this.response = response;
    }

    @Override
    public void close() throws IOException {
        response.close();
    }
}
