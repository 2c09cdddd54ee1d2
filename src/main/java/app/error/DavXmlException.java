package app.error;

// The body is not the XML expected, or XML could not be built
public class DavXmlException extends DavException {

    public DavXmlException(Throwable cause) {
        super(cause);
    }
}
