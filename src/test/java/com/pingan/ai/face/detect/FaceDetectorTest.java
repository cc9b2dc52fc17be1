/*
 * Tests the shared FaceDetector singleton with a listener that records every callback as a string.
 * In this environment initFaceDetector returns false, yet startDetect still runs a worker that
 * answers each preview frame with tip 1016. Callbacks arrive asynchronously, so feed waits for
 * them. The log tests upload to the PortalServer from TestSupport.
 */
package com.pingan.ai.face.detect;

import static hc.mhis.paic.com.essclibrary.TestSupport.*;
import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.pingan.ai.face.entity.PaFaceDetectFrame;
import com.pingan.ai.face.manager.impl.OnPaFaceDetectorListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectorTest {
    /**
     * The same instance serves every test, so setUp and tearDown stop any running round and clear
     * the collector.
     */
    private final FaceDetector detector = FaceDetector.getInstance();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        detector.stopDetect();  // a page of another test may have left a round running
        set(detector, "logCollector", null);
        detector.setListener(new OnPaFaceDetectorListener() {
            @Override
            public void onDetectTips(int tip) {
                events.add("tip" + tip);
            }

            @Override
            public void onDetectMotionType(int motion) {
                events.add("motion" + motion);
            }

            @Override
            public void onDetectFaceInfo(int cameraId, PaFaceDetectFrame frame) {
                events.add("face");
            }

            @Override
            public void onDetectComplete(int state, PaFaceDetectFrame frame) {
                events.add("result" + state);
            }
        });
        assertFalse(detector.initFaceDetector(RuntimeEnvironment.getApplication()));
    }

    @After
    public void tearDown() {
        detector.stopDetect();
    }

    /** Hands one frame to the detector and waits until its callbacks are in. */
    private void feed(byte[] frame) throws Exception {
        int before = events.size();
        // Width and height match the 640x480 buffer from TestSupport.frame.
        detector.onPreviewFrame(7, frame, 640, 480, 1, 270);
        // Waits for the first new callback, then sleeps and idles the looper once more so that any
        // further callbacks for the same frame also land before the exact lists are compared.
        await(() -> events.size() > before);
        Thread.sleep(30);
        await(() -> true);
    }

    @Test
    public void behindTheRefusedLicenceEachFrameIsNoFaceAndAStoppedDetectorDropsFrames() throws Exception {
        detector.startDetect();
        feed(frame());
        feed(frame());
        // Exactly one tip per frame, with no motion, face or result callbacks.
        assertEquals("[tip1016, tip1016]", events.toString());
        detector.stopDetect();
        // A frame after stopDetect yields no callback, even after a wait and a looper idle.
        detector.onPreviewFrame(7, frame(), 640, 480, 1, 270);
        Thread.sleep(100);
        await(() -> true);
        assertEquals(2, events.size());
        detector.startDetect();
        feed(frame());
        assertEquals("[tip1016, tip1016, tip1016]", events.toString());
        detector.startDetect();  // again, without a stop: a fresh worker takes over
        feed(frame());
        // Still one event per frame, so only the new worker answers.
        assertEquals("[tip1016, tip1016, tip1016, tip1016]", events.toString());
    }

    @Test
    public void saveLogSendsTheRunsLogUntilTheCollectorIsRemoved() throws Exception {
        String url = base() + "/log/upload";
        // Two registrations, but the upload asserted below carries client-1 and app-1.
        detector.addLogCollector(RuntimeEnvironment.getApplication(), "client-1", "app-1", url);
        detector.addLogCollector(RuntimeEnvironment.getApplication(), "client-2", "app-2", url);
        detector.startDetect();
        feed(frame());
        // The PortalServer is shared and keeps earlier tests' logs, so the count is taken before
        // this upload.
        int before = portal().logs().size();
        detector.saveLog();
        await(() -> portal().logs().size() > before);
        JSONObject log = portal().logs().get(before);
        assertEquals("client-1", log.getString("clientId"));
        assertEquals("app-1", log.getString("appId"));
        // The uploaded log records the failed init, the start of detection and the no-face
        // outcome, with a faceNum of 0.
        assertTrue(log.getString("log"), log.getString("log").contains("initState:false"));
        assertTrue(log.getString("log").contains("startFaceDetect"));
        assertTrue(log.getString("log").contains("errorFace:noFace"));
        assertEquals(0, log.getIntValue("faceNum"));

        // After removal saveLog sends nothing: the count stays at one above the starting value.
        detector.removeLogCollector();
        detector.saveLog();
        Thread.sleep(300);
        assertEquals(before + 1, portal().logs().size());
    }

    @Test
    public void aLogServerThatIsDownLeavesDetectionRunning() throws Exception {
        // Nothing listens on port 9, so the upload fails, yet the frame that follows still gets
        // its tip.
        detector.addLogCollector(RuntimeEnvironment.getApplication(), "c", "a", "http://127.0.0.1:9/log/upload");
        detector.startDetect();
        detector.saveLog();
        feed(frame());
        assertEquals("[tip1016]", events.toString());
    }
}
