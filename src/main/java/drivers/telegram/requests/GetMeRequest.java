/*
 * Names the getMe API method; INSTANCE is one shared ready-made request.
 */
package drivers.telegram.requests;

public class GetMeRequest extends Request {
    public static final GetMeRequest INSTANCE = new GetMeRequest();
    public GetMeRequest() { super("getMe"); }
} // GetMeRequest
