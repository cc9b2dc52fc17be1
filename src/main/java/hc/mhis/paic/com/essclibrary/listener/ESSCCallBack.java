package hc.mhis.paic.com.essclibrary.listener;

/**
 * Receives what the SDK page sends back through its JS bridge.
 */
public interface ESSCCallBack {
    void onResult(String msg);

    void onSceneResult(String msg);
}
