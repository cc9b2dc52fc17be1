/*
 * Stand-in for the native face detector (a device library that can't be had here); not the real
 * detector. It reads what a frame shows from a scene header in the frame's first bytes:
 *   byte 0  number of faces
 *   byte 1  eye distance in pixels (0-255)
 *   byte 2  yaw, byte 3 roll, byte 4 pitch, in degrees (signed bytes)
 *   byte 5  blur (0-255)
 *   byte 6  eyes: 1 closed, 0 open
 *   byte 7  live score in hundredths (0-100)
 * The brightness is the mean of the frame's Y plane. The licence check always refuses.
 */
package pingan.ai.paverify.vertify;

public class PFaceDetector {
    private static float eyesState;
    private static float liveScore;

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

    public static synchronized int nativeDetectFaces(byte[] data, int orientation, int width, int height,
                                                     AceFaceInfo[] faces) {
        AceFaceInfo face = faces[0];
        int pixels = Math.min(width * height, data.length);
        long sum = 0;
        for (int i = 0; i < pixels; i++) {
            sum += data[i] & 0xff;
        }
        face.faceNum = data[0] & 0xff;
        face.eye_dist = data[1] & 0xff;
        face.yaw = data[2];
        face.roll = data[3];
        face.pitch = data[4];
        face.blurness = data[5] & 0xff;
        face.darkness = pixels == 0 ? 0 : (float) sum / pixels;
        boolean sideways = orientation == 90 || orientation == 270;
        int centerX = (sideways ? height : width) / 2;
        int centerY = (sideways ? width : height) / 2;
        int half = (int) face.eye_dist;
        face.left = centerX - half;
        face.right = centerX + half;
        face.top = centerY - half;
        face.bottom = centerY + half;
        eyesState = data[6] == 1 ? 2.f : -4.f;
        liveScore = (data[7] & 0xff) / 100.f;
        return face.faceNum;
    }

    /**
     * Closed-or-open score (above 1 closed, below -3 open), face score, eye score.
     */
    public static synchronized float[] nativeActionEyes() {
        return new float[]{eyesState, 0.f, 0.f};
    }

    public static synchronized float nativeLive() {
        return liveScore;
    }
}
