package com.pingan.ai.request.biap.bean;

/**
 * The photo check's answer: msgCode as the portal gives it, code as the face page sets it
 * (001 passed, 002 failed, 004 left).
 */
public class CheckPhotoReultBean {
    private String msgCode;
    private String code;

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
