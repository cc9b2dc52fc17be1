/*
 * Callback giving customer number, auth code, message, score and threshold score.
 */
package com.pingan.ai.request.biap.data.impl;

public interface OnFaceCompareListener {
     void onFaceCompare(String customerNo,int authCode,String authMsg,float score,float thresholdScore);
}
