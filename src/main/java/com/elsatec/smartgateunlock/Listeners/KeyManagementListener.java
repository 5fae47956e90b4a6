/*
 * Callback interface whose single method passes the implementer an integer choice.
 */
package com.elsatec.smartgateunlock.Listeners;

public interface KeyManagementListener {

    void keyManagementCall(int which);
}
