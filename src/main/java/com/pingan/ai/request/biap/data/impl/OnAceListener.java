/*
 * Callback receiving a score and a lower and upper age bound.
 */
package com.pingan.ai.request.biap.data.impl;

public interface OnAceListener {
      void onAce(int score,double lowerBoundAge,double upperBoundAge);
}
