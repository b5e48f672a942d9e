// Stand-in for the ESP provisioning library's ResponseListener: the result of a session or endpoint
// exchange.
package com.espressif.provisioning.listeners;

public interface ResponseListener {
    void onSuccess(byte[] returnData);

    void onFailure(Exception e);
}
