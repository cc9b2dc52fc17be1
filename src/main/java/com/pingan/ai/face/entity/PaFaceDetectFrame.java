package com.pingan.ai.face.entity;

/**
 * What the detector saw in one frame: the frame itself, the face's box, pose and quality.
 */
public class PaFaceDetectFrame {
    public int frmaeWidth;
    public int frameHeight;
    public int frmaeOri;
    public int faceNum;
    public int rectX;
    public int rectY;
    public int rectW;
    public int rectH;
    public float yaw;
    public float roll;
    public float pitch;
    public float blurness;
    public float brightness;
    public float eyeDistance;
    public byte[] frame;
    public float liveScore;
}
