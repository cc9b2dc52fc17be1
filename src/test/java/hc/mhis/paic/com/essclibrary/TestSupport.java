package hc.mhis.paic.com.essclibrary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.yanzhenjie.permission.PermissionActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import portal.PortalServer;

/** Shared by the tests: one portal stand-in, singleton resets, waiting and private fields. */
public class TestSupport {
    private static PortalServer portal;
    private static int port;

    /** The portal stand-in on 127.0.0.1 (lowest version 1.0.0), started once. */
    public static synchronized PortalServer portal() throws Exception {
        if (portal == null) {
            portal = new PortalServer("1.0.0");
            port = portal.start(0);
        }
        return portal;
    }

    public static String base() throws Exception {
        portal();
        return "http://127.0.0.1:" + port;
    }

    /** A fresh EsscSDK on base. */
    public static EsscSDK initSdk(String base) throws Exception {
        set(EsscSDK.class, "instance", null);
        EsscSDK.init(RuntimeEnvironment.getApplication(), base);
        return EsscSDK.getInstance();
    }

    /** A 640x480 NV21 camera frame, mid-grey. */
    public static byte[] frame() {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        return frame;
    }

    /** Tells the callbacks of view's holder that its surface exists, as the window would; gives the holder. */
    public static SurfaceHolder surfaceCreated(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    /** Grants the camera and storage permissions that the scanner and the face page ask for. */
    public static void grantCameraAndStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Answers the permission request that caller started with a denial. */
    public static void denyPermissions(Activity caller) {
        Intent request = shadowOf(caller).getNextStartedActivity();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        shadowOf(caller).getNextStartedActivity(); // the system's permission request
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** A field of target (an object, or a class for a static field). */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) throws Exception {
        return (T) field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
