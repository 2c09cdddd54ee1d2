/*
 * Holds a MOVE from source to destination; the Overwrite header carries T or F to allow or refuse
 * replacing an existing target.
 */
package app.request;

public class MoveRequest extends DavRequest {

    public MoveRequest(String source, String destination, boolean overwrite) {
        super("MOVE", source);
        addHeader("Destination", destination);
        addHeader("Overwrite", overwrite ? "T" : "F");
    }
}
