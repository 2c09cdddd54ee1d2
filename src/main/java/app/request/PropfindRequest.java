/*
 * Holds a PROPFIND with a settable Depth header and an XML body sent as UTF-8 text/xml.
 */
package app.request;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class PropfindRequest extends DavRequest {

    private static final MediaType XML = MediaType.parse("text/xml; charset=utf-8");

    public PropfindRequest(String path) {
        super("PROPFIND", path);
    }

    /**
     * Removing first means repeated calls leave a single Depth header.
     */
    public void setDepth(String depth) {
        removeHeader("Depth");
        addHeader("Depth", depth);
    }

    public void setXmlBody(String xml) {
        setBody(RequestBody.create(xml, XML));
    }
}
