/*
 * Collects the method, URL, headers and body of a WebDAV request and turns them into an OkHttp
 * Request on demand. Subclasses fix the method and add their own headers or body in their
 * constructors.
 */
package app.request;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

// A WebDAV request; build() makes a fresh okhttp3.Request from its current state
public abstract class DavRequest {

    public static final MediaType DEFAULT_CONTENT_TYPE = MediaType.parse("application/octet-stream");

    private final String method;
    private final String url;
    /**
     * Changes made after build do not affect Requests already built.
     */
    private final Headers.Builder headers = new Headers.Builder();
    private RequestBody body;

    protected DavRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    /**
     * Appends to what is already there and replaces nothing.
     */
    public void addHeaders(Headers headers) {
        this.headers.addAll(headers);
    }

    public void removeHeader(String name) {
        headers.removeAll(name);
    }

    public void setBody(RequestBody body) {
        this.body = body;
    }

    public Request build() {
        // OkHttp rejects a null body for PUT and a body for GET, so a PUT must have setBody called
        // before build.
        return new Request.Builder().url(url).headers(headers.build()).method(method, body).build();
    }
}
