/*
 * Turns a received HTTP response into a result, or throws DavException.
 */
package app.handler;

import app.error.DavException;

import java.io.IOException;

import okhttp3.Response;

public interface ResponseHandler<T> {

    T handle(Response response) throws IOException, DavException;
}
