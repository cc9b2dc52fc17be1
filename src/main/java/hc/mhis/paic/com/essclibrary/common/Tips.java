/*
 * Turns numeric prompt codes from a face detection and liveness check into the Chinese text shown
 * to the user. It keeps no state: each call maps one code to one string.
 */
package hc.mhis.paic.com.essclibrary.common;

public class Tips {
    /**
     * 返回提示码对应的提示信息
     *
     * @param code 提示码
     */
    public static String getDescription(int code) {
        String des;
        // Codes 1001 and 1004 to 1018 are capture prompts about position, angle, light, blur,
        // distance and face count. Codes 3001 and 3002 report the liveness result. Codes not
        // listed, such as 1002, 1003 and 1015, go to the default.
        switch (code) {
            case 1001:
                des = "人脸检测中";
                break;
            case 1004:
                des = "人脸太靠右";
                break;
            case 1005:
                des = "人脸太靠左";
                break;
            case 1006:
                des = "人脸太偏左";
                break;
            case 1007:
                des = "人脸太偏右";
                break;
            case 1008:
                des = "请平视手机屏幕";
                break;
            // 1009 reuses the message of 1008, so both codes show the same prompt.
            case 1009:
                des = "请平视手机屏幕";
                break;
            case 1010:
                des = "光线太暗了";
                break;
            case 1011:
                des = "光线太亮了";
                break;
            case 1012:
                des = "图像太模糊了";
                break;
            case 1013:
                des = "人脸太靠近";
                break;
            case 1014:
                des = "人脸太靠远";
                break;
            case 1016:
                des = "未检测到人脸";
                break;
            case 1017:
                des = "存在多人脸";
                break;
            case 1018:
                des = "存在换脸攻击";
                break;
            case 3001:
                des = "活体";
                break;
            case 3002:
                des = "非活体";
                break;
            // An unmapped code gives an empty string rather than null. For example,
            // getDescription(1015) returns "".
            default:
                des = "";
                break;
        }
        return des;
    }
}
