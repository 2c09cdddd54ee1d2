/*
 * Holds the MKCOL that makes a collection at a path given as a full URL.
 */
package app.request;

public class MkColRequest extends DavRequest {

    public MkColRequest(String path) {
        super("MKCOL", path);
    }
}
