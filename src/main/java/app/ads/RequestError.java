/*
 * Request error that keeps its AdErrorInfo and takes the message from that info's description.
 */
package app.ads;

public final class RequestError extends AdRequestError {
    public final AdErrorInfo request;

    public RequestError(int requestErrorType, AdErrorInfo request) {
        super(requestErrorType, request.description);
        this.request = request;
    }

}
