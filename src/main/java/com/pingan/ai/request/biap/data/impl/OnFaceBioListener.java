/*
 * Callback taking customer number, auth state, message, quality and two flags.
 */
package com.pingan.ai.request.biap.data.impl;

public interface OnFaceBioListener {
     void onBio(String customerNo,int authState,String stateMsg,float quality,boolean isSync,boolean skipVideo);
}
