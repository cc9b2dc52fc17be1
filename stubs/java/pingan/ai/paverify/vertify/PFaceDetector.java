/*
 * Stand-in for the native face detector (a device library that can't be had here); not the real
 * detector. Its licence check always refuses, so, like the real library left uninitialised, it
 * detects nothing: no face in any frame, and no eye or liveness scores.
 */
package pingan.ai.paverify.vertify;

public class PFaceDetector {

    public static class AceFaceInfo {
        public int faceNum;
        public int left;
        public int top;
        public int right;
        public int bottom;
        public float yaw;
        public float roll;
        public float pitch;
        public float blurness;
        public float darkness;
        public float eye_dist;
        public float[] landmarkposition;
    }

    public static void nativeClassInit() {
    }

    /**
     * No licence can be checked here: always refuses.
     */
    public static boolean nativeInitialize(String license) {
        return false;
    }

    /**
     * Uninitialised: finds no face.
     */
    public static int nativeDetectFaces(byte[] data, int orientation, int width, int height, AceFaceInfo[] faces) {
        faces[0].faceNum = 0;
        return 0;
    }

    /**
     * Uninitialised: no scores (closed-or-open, face, eye).
     */
    public static float[] nativeActionEyes() {
        return new float[3];
    }

    /**
     * Uninitialised: no liveness.
     */
    public static float nativeLive() {
        return 0.f;
    }
}
