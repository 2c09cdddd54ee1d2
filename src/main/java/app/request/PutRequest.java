/*
 * Holds a PUT to a full URL; its body has to be set before build.
 */
package app.request;

public class PutRequest extends DavRequest {

    public PutRequest(String path) {
        super("PUT", path);
    }
}
