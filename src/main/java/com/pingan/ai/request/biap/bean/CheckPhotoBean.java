/*
 * Carries the fields of a photo-comparison request between Android components and into the JSON
 * body that Biap posts. It is a plain mutable holder that setters fill. Biap's request code then
 * overwrites aac201 with the Base64 image and aae586 with the format. faceType chooses which
 * endpoint receives the request. Parcelable support writes and reads the same fields in one fixed
 * order, so an instance survives being passed through a Parcel.
 */
package com.pingan.ai.request.biap.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @describe: 比对照片的请求体
 */

public class CheckPhotoBean implements Parcelable {
    private String channelNo;
    private String aab301;
    private String aac002;
    private String aac003;
    private String signSeq;
    private String aac201;
    private String aae586;
    private String aac067;
    private String responUrl;
    private String signNo;
    private String token;

    /**
     * Defaults to 1, the value checkPhoto maps to the sign check endpoint, so a bean whose type is
     * never set goes there.
     */
    private int faceType = 1;

    public CheckPhotoBean() {
    }

    /**
     * Reads eleven strings and then the int, in exactly the order writeToParcel writes them.
     * Adding, removing or reordering a field in one method but not the other shifts every later
     * value.
     */
    protected CheckPhotoBean(Parcel in) {
        channelNo = in.readString();
        aab301 = in.readString();
        aac002 = in.readString();
        aac003 = in.readString();
        signSeq = in.readString();
        aac201 = in.readString();
        aae586 = in.readString();
        aac067 = in.readString();
        responUrl = in.readString();
        signNo = in.readString();
        token = in.readString();
        faceType = in.readInt();
    }

    public String getChannelNo() {
        return channelNo;
    }

    public void setChannelNo(String channelNo) {
        this.channelNo = channelNo;
    }

    public String getAab301() {
        return aab301;
    }

    public void setAab301(String aab301) {
        this.aab301 = aab301;
    }

    public String getAac002() {
        return aac002;
    }

    public void setAac002(String aac002) {
        this.aac002 = aac002;
    }

    public String getAac003() {
        return aac003;
    }

    public void setAac003(String aac003) {
        this.aac003 = aac003;
    }

    public String getSignSeq() {
        return signSeq;
    }

    public void setSignSeq(String signSeq) {
        this.signSeq = signSeq;
    }

    public String getAac201() {
        return aac201;
    }

    public void setAac201(String aac201) {
        // checkPhoto replaces whatever is set here with the Base64-encoded image bytes before
        // sending.
        this.aac201 = aac201;
    }

    public String getAae586() {
        return aae586;
    }

    public void setAae586(String aae586) {
        this.aae586 = aae586;
    }

    public String getResponUrl() {
        return responUrl;
    }

    public void setResponUrl(String responUrl) {
        this.responUrl = responUrl;
    }

    public String getSignNo() {
        return signNo;
    }

    public void setSignNo(String signNo) {
        this.signNo = signNo;
    }

    public int getFaceType() {
        return faceType;
    }

    public void setFaceType(int faceType) {
        this.faceType = faceType;
    }

    public String getAac067() {
        return aac067;
    }

    public void setAac067(String aac067) {
        this.aac067 = aac067;
    }

    public String getToken() {
        // Sent both as the X-TOKEN header and, through fastjson, inside the request body.
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here defines the parcel layout that the protected constructor reads back.
        dest.writeString(channelNo);
        dest.writeString(aab301);
        dest.writeString(aac002);
        dest.writeString(aac003);
        dest.writeString(signSeq);
        dest.writeString(aac201);
        dest.writeString(aae586);
        dest.writeString(aac067);
        dest.writeString(responUrl);
        dest.writeString(signNo);
        dest.writeString(token);
        dest.writeInt(faceType);
    }

    /**
     * Lets Android rebuild instances from a parcel and allocate typed arrays for parcelled lists.
     */
    public static final Parcelable.Creator<CheckPhotoBean> CREATOR = new Parcelable.Creator<CheckPhotoBean>() {
        @Override
        public CheckPhotoBean createFromParcel(Parcel source) {
            return new CheckPhotoBean(source);
        }

        @Override
        public CheckPhotoBean[] newArray(int size) {
            return new CheckPhotoBean[size];
        }
    };
}
