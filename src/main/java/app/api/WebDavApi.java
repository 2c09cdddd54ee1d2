/*
 * Declares the WebDAV operations that a client offers, each reporting failure as a DavException.
 * Paths are full URLs, and setServerType chooses how later calls behave for a given kind of
 * server.
 */
package app.api;

import app.error.DavException;
import app.stream.StreamResponse;

import com.socialnmobile.dav.gson.YandexDisk;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface WebDavApi {

    StreamResponse get(String path) throws DavException;

    StreamResponse getWithHeaders(String path, Map<String, String> headers) throws DavException;

    String getAccountName() throws DavException;

    YandexDisk getDiskInfo() throws DavException;

    void createDirectory(String path) throws DavException;

    void delete(String path) throws DavException;

    void moveResource(String sourcePath, String destinationPath, boolean overwrite) throws DavException;

    /**
     * depth is the PROPFIND Depth; the tests expect -1 to go out as infinity.
     */
    List<DavResource> listResources(String path, int depth) throws DavException;

    /**
     * lastModified is in milliseconds and may be null.
     */
    void putStream(String path, InputStream stream, String contentType, boolean expectContinue,
                   long length, Long lastModified) throws DavException;

    void putFile(String path, String filePath, long mTimeMillis, boolean expectContinue) throws DavException;

    /**
     * Returns one of the TYPE_ codes of ServerType.
     */
    int detectServerType(String path) throws DavException;

    void setServerType(int serverType);
}
