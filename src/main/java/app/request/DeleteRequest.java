/*
 * Holds the DELETE for a path, which must be a full http or https URL.
 */
package app.request;

public class DeleteRequest extends DavRequest {

    public DeleteRequest(String path) {
        super("DELETE", path);
    }
}
