/*
 * Holds the GET for a path, which must be a full http or https URL.
 */
package app.request;

public class GetRequest extends DavRequest {

    public GetRequest(String path) {
        super("GET", path);
    }
}
