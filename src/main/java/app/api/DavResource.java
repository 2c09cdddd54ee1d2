/*
 * Presents one response of a parsed multistatus as a file or folder. The constructor keeps the
 * href as a URI, along with the collection flag and property map of the Response. Each getter
 * looks up a DAV: property by its local name and turns the text into a typed value, giving -1 or
 * null when the property is absent or unreadable. getCustomProps returns the properties of every
 * other namespace.
 */
package app.api;

import com.socialnmobile.dav.gson.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;

// A file or folder of a PROPFIND answer
public class DavResource {

    private static final String DAV = "DAV:";

    private final URI href;
    private final boolean directory;
    /**
     * Keyed by namespace and local name, so a lookup with the wrong namespace finds nothing.
     */
    private final Map<QName, String> props;

    /**
     * Throws URISyntaxException when the href is not a valid URI, such as one holding a raw space;
     * percent-escaped hrefs are accepted.
     */
    public DavResource(Response response) throws URISyntaxException {
        this.href = new URI(response.getHref());
        this.directory = response.isCollection();
        this.props = response.getProps();
    }

    private String prop(String name) {
        return props.get(new QName(DAV, name));
    }

    public URI getHref() {
        return href;
    }

    // The displayname, else the last path segment
    public String getName() {
        String displayName = prop("displayname");
        if (displayName != null && !displayName.isEmpty())
            return displayName;
        // getPath decodes escapes, and the trailing slash is dropped next, so /dav/ gives dav and
        // /dav/a%20b.txt gives a b.txt; a bare / gives an empty name.
        String path = href.getPath();
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getContentLength() {
        String length = prop("getcontentlength");
        try {
            // A value that is not a whole number, like an empty element, also gives -1.
            return length == null ? -1 : Long.parseLong(length);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // getlastmodified as an HTTP date, null when absent or unparsable
    public Date getModified() {
        String modified = prop("getlastmodified");
        if (modified == null)
            return null;
        // Built on each call, so no formatter is shared between threads; Locale.US keeps day and
        // month names in English whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(modified);
        } catch (ParseException e) {
            return null;
        }
    }

    public String getEtag() {
        return prop("getetag");
    }

    public String getContentType() {
        return prop("getcontenttype");
    }

    // The properties outside DAV:, such as Yandex's m:readonly or Nextcloud's nc:has-preview
    public Map<QName, String> getCustomProps() {
        // A new map on each call; changing it leaves the resource untouched.
        Map<QName, String> customProps = new HashMap<QName, String>();
        for (Map.Entry<QName, String> entry : props.entrySet()) {
            if (!DAV.equals(entry.getKey().getNamespaceURI()))
                customProps.put(entry.getKey(), entry.getValue());
        }
        return customProps;
    }
}
