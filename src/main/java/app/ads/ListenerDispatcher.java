/*
 * Message handler whose behaviour is chosen by a type code fixed at construction, with target cast
 * to what that code expects. The typed constructors set codes 0 and 1; the general one allows any
 * code, and codes other than 0, 1 and 2 take the last branch.
 */
package app.ads;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;

import app.support.AdLog;

public final class ListenerDispatcher implements MessageHandler
{
    public final int type;
    public final Object target;

    public ListenerDispatcher(Object arg, int type)
    {
        this.type = type;
        this.target = arg;
    }

    public ListenerDispatcher(ExtrasStore arg)
    {
        this.type = 0;
        this.target = arg;
    }

    public ListenerDispatcher(AdEventHub arg)
    {
        this.type = 1;
        // Holds the hub weakly so this handler does not keep it alive; once it is collected,
        // events are dropped.
        this.target = new WeakReference<>(arg);
    }


    @Override
    public final void handle(Object arg0, Map arg1)
    {
        switch (type) {
            case 0:
                if (arg1 == null)
                    return;
                if (!arg1.containsKey("extras"))
                    return;
                long time;
                // A missing or unparseable expiry means none: "1500" gives 1500, "soon" gives
                // Long.MAX_VALUE.
                if (arg1.containsKey("expires")) {
                    try {
                        time = Long.parseLong((String) arg1.get("expires"));
                    } catch (NumberFormatException e) {
                        time = Long.MAX_VALUE;
                    }
                } else {
                    time = Long.MAX_VALUE;
                }
                ExtrasStore outer = (ExtrasStore) target;
                // Updating under the store's lock keeps extras, expiresAt and the onChanged call
                // together for other code locking the same store.
                synchronized (outer) {
                    outer.extras = (String) arg1.get("extras");
                    outer.expiresAt = time;
                    outer.onChanged();
                }
                break;
            case 1:
                AdEventHub outerThis = (AdEventHub) ((WeakReference) target).get();
                if (outerThis != null)
                {
                    outerThis.primaryListeners.broadcast(PrimaryEvent.INSTANCE);
                    // Primary listeners always get the event; secondary ones only while the flag
                    // is on.
                    if (ClientServices.instance.flagStore.read(Flags.secondaryDispatchEnabled).booleanValue())
                    {
                        outerThis.secondaryListeners.broadcast(SecondaryEvent.INSTANCE);
                    }
                }
                break;
            case 2:
                NativeOverlayController that = ((NativeOverlayController) target);
                // arg0 must be the AdWebView whose view gets hidden.
                AdWebView webView=(AdWebView)arg0;
                Objects.requireNonNull(that);
                AdLog.info( "Hiding native ads overlay.");
                webView.getView().setVisibility(android.view.View.GONE);
                that.overlayState.showing = false;
                break;
            default:
                OverlayHideHandler hider = ((OverlayHideHandler) target);
                AdWebView hiddenView=(AdWebView)arg0;
                hider.overlayState.visible = false;
                break;
        }
    }
}
