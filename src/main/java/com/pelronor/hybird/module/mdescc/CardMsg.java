/*
 * Plain data holder that MDescc fills from the JSON params of openSDK and openSceneSDK through
 * MDGsonUtil.fromJson, then reads to pick the environment, the page and the signing path.
 */
package com.pelronor.hybird.module.mdescc;

public class CardMsg {
    private String cardNum;  //社会保障号
    private String cardName; //姓名
    private String cardArea; //区域编码
    private String signSeq;  //判活流水号
    private String phoneNum; //手机号
    private String historyFlag; //历史流水
    private String signNo;   //业务号
    /**
     * Read only when isBackSupport is true; it is then put after "?" in the page URL in place of a
     * signing request.
     */
    private String sign;    //第三方自己生成
    /**
     * Unset int fields stay 0 after parsing, so a missing sdkType selects the no-user-info branch
     * and a missing sceneType selects the login page.
     */
    private int sceneType;  //场景类型
    private int sdkType;   //sdk类型
    /**
     * Only 1, 2 and 3 select a host; a missing value leaves 0, which initENV only logs.
     */
    private int envType;    //环境类型
    /**
     * Defaults to false, so params without this key go through the server signing request.
     */
    private boolean isBackSupport = false;    //是否第三方实现参数传递

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getSceneType() {
        return sceneType;
    }

    public void setSceneType(int sceneType) {
        this.sceneType = sceneType;
    }

    public int getSdkType() {
        return sdkType;
    }

    public boolean isBackSupport() {
        return isBackSupport;
    }

    public void setBackSupport(boolean backSupport) {
        isBackSupport = backSupport;
    }

    public void setSdkType(int sdkType) {
        this.sdkType = sdkType;
    }

    public int getEnvType() {
        return envType;
    }

    public void setEnvType(int envType) {
        this.envType = envType;
    }

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardArea() {
        return cardArea;
    }

    public void setCardArea(String cardArea) {
        this.cardArea = cardArea;
    }

    public String getSignSeq() {
        return signSeq;
    }

    public void setSignSeq(String signSeq) {
        this.signSeq = signSeq;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getHistoryFlag() {
        return historyFlag;
    }

    public void setHistoryFlag(String historyFlag) {
        this.historyFlag = historyFlag;
    }

    public String getSignNo() {
        return signNo;
    }

    public void setSignNo(String signNo) {
        this.signNo = signNo;
    }
}
