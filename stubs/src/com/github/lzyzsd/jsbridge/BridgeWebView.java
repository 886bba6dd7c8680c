// Stand-in for the JS bridge's BridgeWebView: a WebView whose page calls registered native handlers.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    // page side: WebViewJavascriptBridge.callHandler(name, data, callback) sends {handlerName, data, callbackId}
    static final String BRIDGE_JS = "javascript:(function(){if(window.WebViewJavascriptBridge)return;var cbs={},n=0;"
            + "window.WebViewJavascriptBridge={callHandler:function(h,d,cb){var id='';if(cb){id='cb_'+(++n);cbs[id]=cb;}"
            + "_jsbridge.send(JSON.stringify({handlerName:h,data:d,callbackId:id}));},"
            + "_handleResponse:function(id,d){var cb=cbs[id];if(cb){delete cbs[id];cb(d);}}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void send(final String message) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(message);
                    }
                });
            }
        }, "_jsbridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadUrl(BRIDGE_JS);
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) handlers.put(handlerName, handler);
    }

    // runs the handler a page message names; its answer goes back to the page's callback, if it gave one
    public void dispatch(String message) {
        JSONObject msg;
        try {
            msg = new JSONObject(message);
        } catch (JSONException e) {
            return;
        }
        BridgeHandler handler = handlers.get(msg.optString("handlerName"));
        // An empty handler name is dropped here, while the library runs its default handler for
        // it.
        if (handler == null) return;
        final String callbackId = msg.optString("callbackId");
        handler.handler(msg.isNull("data") ? null : msg.optString("data"), new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId.isEmpty()) return;
                evaluateJavascript("WebViewJavascriptBridge._handleResponse(" + JSONObject.quote(callbackId)
                        + "," + JSONObject.quote(data == null ? "" : data) + ")", null);
            }
        });
    }
}
