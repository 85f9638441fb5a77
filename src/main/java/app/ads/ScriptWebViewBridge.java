/*
 * Runs scripts and messages through a non-drawing AdWebView. Posts go through ScriptBridges,
 * listeners are registered on the web view inside HandlerWrapper objects, and evaluation is always
 * moved to the UI thread.
 */
package app.ads;

import android.content.Context;
import android.view.View;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.runtime.Services;
import app.support.AdLog;
import app.support.AdUtil;

public final class ScriptWebViewBridge implements ScriptEngine, ScriptMessenger {
    public final AdWebView webView;

    public ScriptWebViewBridge(Context context, VersionInfo versionInfoParcel) throws WebViewCreationException {
        // Creation can throw WebViewCreationException, leaving no bridge.
        this.webView = WebViewFactory.create(context, ViewSpec.standard(), "", false, false, null, null, versionInfoParcel, null, null, null, new WebViewSettings(), null, null);
        ((View) this.webView).setWillNotDraw(true);
    }

    public static final void runOnUiThread(Runnable runnable) {
        ThreadUtil threadUtil = ClientContext.current.threadUtil;
        // On the main thread the runnable finishes before this returns; elsewhere it is posted to
        // the UI handler and runs later.
        if (threadUtil.isMainThread()) {
            runnable.run();
        } else {
            AdUtil.uiHandler.post(runnable);
        }
    }

    @Override
    public final void postString(String str, String str2) {
        ScriptBridges.postString(this, str, str2);
    }

    @Override
    public final void postJsonString(String str, JSONObject jSONObject) {
        // The JSON is flattened to a string and sent through the string path.
        ScriptBridges.postString(this, str, jSONObject.toString());
    }

    @Override
    public final void addListener(String str, MessageHandler<? super ScriptTarget> handler) {
        this.webView.addHandler(str, new HandlerWrapper(this, handler));
    }

    @Override
    public final void evaluate(String str) {
        runOnUiThread(new CallbackRunnable(this, str, 1));
    }

    @Override
    public final void destroy() {
        this.webView.destroy();
    }

    @Override
    public final boolean isDestroyed() {
        return this.webView.isDestroyed();
    }

    @Override
    public final ScriptSession newSession() {
        return new ScriptSession(this);
    }

    @Override
    public final void postParams(String str, Map map) {
        try {
            // If the map cannot be turned into JSON, only a warning is logged and nothing is
            // posted.
            ScriptBridges.postJson(this, str, Services.current.adUtil.toJson(map));
        } catch (JSONException e) {
            AdLog.warning("Could not convert parameters to JSON.");
        }
    }

    @Override
    public final void postJson(String str, JSONObject jSONObject) {
        ScriptBridges.postJson(this, str, jSONObject);
    }

    @Override
    public final void removeListener(String str, MessageHandler<? super ScriptTarget> handler) {
        // Removal gets a HandlerMatcher built from the caller's handler, not the HandlerWrapper
        // that addListener stored.
        this.webView.removeHandlers(str, new HandlerMatcher(handler, 9));
    }
}
