/*
 * Callback that receives a telephony call-state code and its phone number.
 */
package com.torlatro.collect.service;

public interface CallStateListener {
    public void onCallStateListener(int state, String phoneNumber);
}
