/*
 * Classifies a server from a PROPFIND answer. It rejects statuses outside 2xx, reads the whole
 * body into a string, closes the response, then parses the body only to throw DavXmlException when
 * it is not XML. The checks then run in order: a host matching YANDEX_HOST or the Yandex meta
 * namespace, the two namespace markers, then a Server header starting with nginx, with TYPE_COMMON
 * as the default.
 */
package app.handler;

import app.error.DavException;

import com.socialnmobile.dav.gson.ServerType;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.xml.sax.InputSource;

public class ServerTypeHandler implements ResponseHandler<ServerType> {

    /**
     * Needs yandex preceded by the start or a dot and followed by a letter-only suffix, so a host
     * of the form name.yandex.tld matches while one like notyandex.tld does not.
     */
    private static final Pattern YANDEX_HOST = Pattern.compile("(^|\\.)yandex\\.[a-z]+$");

    @Override
    public ServerType handle(Response response) throws IOException, DavException {
        new IgnoreResponseHandler().handle(response);
        String body;
        try {
            body = response.body().string();
        } finally {
            response.close();
        }
        // The result is dropped; the call is there only to throw for a body that is not XML.
        MultistatusHandler.parse(new InputSource(new StringReader(body)));

        String server = response.header("Server");
        // The first match wins, so a body holding both namespace markers is TYPE_NEXTCLOUD; the
        // markers are matched as raw text, not as parsed namespaces.
        if (YANDEX_HOST.matcher(response.request().url().host()).find() || body.contains("urn:yandex:disk:meta")) {
            return new ServerType(ServerType.TYPE_YANDEX);
        } else if (body.contains("http://nextcloud.org/ns")) {
            return new ServerType(ServerType.TYPE_NEXTCLOUD);
        } else if (body.contains("http://owncloud.org/ns")) {
            return new ServerType(ServerType.TYPE_OWNCLOUD);
        } else if (server != null && server.toLowerCase().startsWith("nginx")) {
            return new ServerType(ServerType.TYPE_NGINX);
        }
        return new ServerType(ServerType.TYPE_COMMON);
    }
}
