package hc.mhis.paic.com.essclibrary.listener;

import com.pingan.ai.request.biap.bean.CheckPhotoReultBean;

/**
 * Receives the face check's result: code 001 passed, 002 failed, 004 left by the user.
 */
public interface PingAnFaceLitener {
    void onResult(CheckPhotoReultBean result);
}
