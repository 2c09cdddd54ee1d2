package app.error;

public class DavException extends Exception {

    private int statusCode = -1;

    public DavException(String message) {
        super(message);
    }

    public DavException(Throwable cause) {
        super(cause);
    }

    public DavException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    // The HTTP status of the failed request, -1 when there was none
    public int getStatusCode() {
        return statusCode;
    }
}
