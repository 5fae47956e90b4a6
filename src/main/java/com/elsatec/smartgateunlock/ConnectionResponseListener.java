/*
 * Callback that receives an integer connection response code from its caller.
 */
package com.elsatec.smartgateunlock;

public interface ConnectionResponseListener {
    void connectionResponse(int response);
}
