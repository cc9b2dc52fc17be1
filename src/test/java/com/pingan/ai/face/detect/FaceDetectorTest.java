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
    static final byte[] FAR = frame(128, 1, 30, 0, 0, 0, 0, 0, 90);
    private final FaceDetector detector = FaceDetector.getInstance();
    private final List<String> events = new ArrayList<>();
    private PaFaceDetectFrame complete;

    @Before
    public void setUp() throws Exception {
        detector.stopDetect();  // a page of another test may have left a round running
        set(detector, "lastTipTime", 0L);
        ((List<?>) get(detector, "recentResults")).clear();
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
                complete = frame;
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
        detector.onPreviewFrame(7, frame, 640, 480, 1, 270);
        await(() -> events.size() > before);
        Thread.sleep(30);
        await(() -> true);
    }

    private byte[] blinks(int live) throws Exception {
        byte[] open = null;
        for (int i = 0; i < 3; i++) {
            feed(frame(128, 1, 80, 0, 0, 0, 0, 1, live));
            feed(open = frame(128, 1, 80, 0, 0, 0, 0, 0, live));
        }
        return open;
    }

    @Test
    public void threeBlinksAndALiveScoreGiveAlive() throws Exception {
        detector.startDetect();
        byte[] third = blinks(90);
        await(() -> events.contains("result3001"));
        assertEquals("[motion2001, motion2002, motion2003, result3001]", motions().toString());
        assertSame(third, complete.frame);
        assertEquals(0.9f, complete.liveScore, 0.001f);
        assertEquals(270, complete.frmaeOri);
    }

    @Test
    public void aScoreOfPointEightIsNotAliveAndANewRoundStartsAfresh() throws Exception {
        detector.startDetect();
        blinks(80);
        await(() -> events.contains("result3002"));
        detector.stopDetect();
        events.clear();
        detector.startDetect();
        feed(frame(128, 1, 80, 0, 0, 0, 0, 0, 80));   // open eyes alone count nothing
        feed(frame(128, 1, 80, 0, 0, 0, 0, 1, 80));
        feed(frame(128, 1, 80, 0, 0, 0, 0, 0, 80));
        assertEquals("[motion2001]", motions().toString());
    }

    @Test
    public void tipsNeedThreeEqualFramesAndComeAtMostEvery750Ms() throws Exception {
        detector.startDetect();
        feed(FAR);
        feed(FAR);
        assertFalse(events.contains("tip1014"));
        feed(FAR);
        assertTrue(events.contains("tip1014"));
        feed(FAR);
        assertEquals(1, events.stream().filter("tip1014"::equals).count());
        Thread.sleep(800);
        feed(FAR);
        assertEquals(2, events.stream().filter("tip1014"::equals).count());
        // no face and several faces are told at once, with no face info
        events.clear();
        feed(frame(128, 0));
        feed(frame(128, 2, 80));
        assertEquals("[tip1016, tip1017]", events.toString());
    }

    @Test
    public void checksRunInOrderAndOnlyTheFirstFailureIsTold() throws Exception {
        detector.startDetect();
        for (int i = 0; i < 3; i++) {
            feed(frame(20, 1, 30, 40, 0, 0, 0, 0, 90));    // too far, dark and turned: far first
        }
        set(detector, "lastTipTime", 0L);
        for (int i = 0; i < 3; i++) {
            feed(frame(20, 1, 80, 40, 0, 40, 0, 0, 90));   // dark, turned, bowed: dark first
        }
        set(detector, "lastTipTime", 0L);
        for (int i = 0; i < 3; i++) {
            feed(frame(128, 1, 80, 40, 0, 40, 0, 0, 90));  // turned and bowed: yaw first
        }
        assertEquals("[tip1014, tip1010, tip1004]", tips().toString());
    }

    @Test
    public void saveLogSendsTheRunsLogUntilTheCollectorIsRemoved() throws Exception {
        String url = base() + "/log/upload";
        detector.addLogCollector(RuntimeEnvironment.getApplication(), "client-1", "app-1", url);
        detector.addLogCollector(RuntimeEnvironment.getApplication(), "client-2", "app-2", url);
        detector.startDetect();
        feed(FAR);
        int before = portal().logs().size();
        detector.saveLog();
        await(() -> portal().logs().size() > before);
        JSONObject log = portal().logs().get(before);
        assertEquals("client-1", log.getString("clientId"));
        assertEquals("app-1", log.getString("appId"));
        assertTrue(log.getString("log"), log.getString("log").contains("initState:false"));
        assertTrue(log.getString("log").contains("startFaceDetect"));
        assertTrue(log.getString("log").contains("faceInfo:frameWidth:640"));
        assertEquals(30, log.getIntValue("eyeDistance"));

        detector.removeLogCollector();
        detector.saveLog();
        Thread.sleep(300);
        assertEquals(before + 1, portal().logs().size());
    }

    @Test
    public void aLogServerThatIsDownLeavesDetectionRunning() throws Exception {
        detector.addLogCollector(RuntimeEnvironment.getApplication(), "c", "a", "http://127.0.0.1:9/log/upload");
        detector.startDetect();
        detector.saveLog();
        feed(frame(128, 0));
        assertEquals("[tip1016]", events.toString());
    }

    private List<String> motions() {
        List<String> out = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith("motion") || e.startsWith("result")) {
                out.add(e);
            }
        }
        return out;
    }

    private List<String> tips() {
        List<String> out = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith("tip") && !out.contains(e)) {
                out.add(e);
            }
        }
        return out;
    }
}
