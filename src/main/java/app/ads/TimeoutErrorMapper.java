/*
 * Stateless mapper that turns a TimeoutException into a failed future carrying AdRequestError code
 * 5; INSTANCE is shared.
 */
package app.ads;

import java.util.concurrent.TimeoutException;

public final class TimeoutErrorMapper implements AsyncTransform {
    public static final TimeoutErrorMapper INSTANCE = new TimeoutErrorMapper();

    @Override
    public final ResultFuture apply(Object obj) {
        TimeoutException timeout = (TimeoutException) obj;
        return new FailedFuture(new AdRequestError(5));
    }
}
