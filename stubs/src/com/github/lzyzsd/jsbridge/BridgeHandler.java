// Stand-in for the JS bridge's BridgeHandler: native code run when the page calls a named handler.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
