package app.handler;

import app.error.DavException;

import java.io.IOException;

import okhttp3.Response;

public class IgnoreResponseHandler implements ResponseHandler<Void> {

    // A 2xx leaves the body open for the caller; any other status closes the response and throws
    @Override
    public Void handle(Response response) throws IOException, DavException {
        if (!response.isSuccessful()) {
            response.close();
            throw new DavException(response.code(), response.code() + " " + response.message());
        }
        return null;
    }
}
