package drivers.telegram.requests;

/** A Telegram Bot API request: the API method it calls. */
public class Request {
    /**
     * The Bot API method name, fixed for the life of the request.
     */
    public final String method;

    public Request(String method) { this.method = method; }
} // Request
