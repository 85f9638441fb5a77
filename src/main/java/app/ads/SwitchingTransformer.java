/*
 * Async transform picked by type code: 0 sends a script request to a remote service, 1 passes a
 * stored future through, and any other code parses a JSON object into a response.
 */
package app.ads;

import android.os.Parcel;
import android.os.RemoteException;

import java.io.StringReader;

import org.json.JSONObject;

public final class SwitchingTransformer implements AsyncTransform {
    public final int type;
    public final Object target;

    public SwitchingTransformer(Object object, int i) {
        this.type = i;
        this.target = object;
    }

    @Override
    public final ResultFuture apply(Object object) throws RemoteException, ResponseException {
        int i = this.type;
        if (i == 0) {
            PendingResult pendingResult = new PendingResult();
            ScriptResultCallback callback = new ScriptResultCallback(pendingResult);
            RemoteProxy proxy = (RemoteScriptService) object;
            ScriptRequest request = (ScriptRequest) this.target;
            Parcel parcel = proxy.obtainParcel();
            ParcelWriter.writeParcelable(parcel, request);
            ParcelWriter.writeBinder(parcel, callback);
            // The one-way transaction returns with no reply, so the result comes only when the
            // remote side calls the callback that completes pendingResult; the parcel is recycled
            // even if transact throws.
            try {
                proxy.remote.transact(2, parcel, null, android.os.IBinder.FLAG_ONEWAY);
            } finally {
                parcel.recycle();
            }
            return pendingResult;
        } else if (i != 1) {
            JSONObject jSONObject = (JSONObject) object;
            RequestContext requestContext = ((ResponseParser) this.target).requestContext;
            TaggedValue tagged = new TaggedValue(requestContext, 11);
            // The JSON is serialized to text and re-read by ResponseJson, then paired with the
            // parser's request context.
            ResponseJson json = ResponseJson.parse(new StringReader(jSONObject.toString()));
            return FutureUtil.immediate(new ParsedResponse(tagged, json));
        } else {
            Object result = this.target;
            if (object != null) {
                return (ResultFuture) result;
            }
            return new FailedFuture(new AdLoadError(1, "Retrieve required value in native ad response failed."));
        }
    }
}
