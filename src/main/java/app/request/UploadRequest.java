/*
 * Sends the file as an octet-stream body read from disk when the request goes out; Expect
 * 100-continue asks the server to accept the headers first.
 */
package app.request;

import java.io.File;

import okhttp3.RequestBody;

// PUT of a local file
public class UploadRequest extends DavRequest {

    public UploadRequest(String path, String filePath, boolean expectContinue) {
        super("PUT", path);
        setBody(RequestBody.create(new File(filePath), DEFAULT_CONTENT_TYPE));
        if (expectContinue)
            addHeader("Expect", "100-continue");
    }
}
