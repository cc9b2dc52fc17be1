/*
 * Tests Tips descriptions, the BiapHealper helpers that sign parameters and parse, encode and
 * merge URL queries, and Biap's page URLs and photo checks against the PortalServer. Each photo
 * check returns a JSON answer whose msgCode the test reads; which bean fields are required changes
 * with faceType.
 */
package com.pingan.ai.request.biap;

import static hc.mhis.paic.com.essclibrary.TestSupport.*;
import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.pingan.ai.request.biap.bean.CheckPhotoBean;

import hc.mhis.paic.com.essclibrary.common.Tips;
import hc.mhis.paic.com.essclibrary.utils.BitmapUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiapTest {

    @Test
    public void tipsDescribeEachCode() {
        assertEquals("人脸太靠远", Tips.getDescription(1014));
        assertEquals("请平视手机屏幕", Tips.getDescription(1009));
        // An unknown code gives an empty string, not null.
        assertEquals("", Tips.getDescription(1015));
    }

    @Test
    public void newParamsMapSignsWithoutTheSignatureOrSecret() {
        Map<String, String> params = new HashMap<>();
        params.put("q", "1");
        params.put(BiapHealper.SIGNATURE_KEY, "stale");
        params.put(BiapHealper.SECRET_KEY, "secret");
        // The input map is unmodifiable, and newParamsMap writing to it would throw
        // UnsupportedOperationException, so the signed map is built separately.
        Map<String, String> signed = BiapHealper.newParamsMap(Collections.unmodifiableMap(params), "api", "1.0", "ak", "sk");
        assertEquals("api", signed.get(BiapHealper.API_NAME_KEY));
        assertFalse(signed.containsKey(BiapHealper.SECRET_KEY));
        // The signature covers every remaining entry, the api name included, signed with the
        // secret passed in; the secret entry of the input is dropped.
        String signature = signed.remove(BiapHealper.SIGNATURE_KEY);
        assertEquals(com.alibaba.csb.sdk.security.SignUtil.sign(signed, "sk"), signature);
        assertNotEquals(signature, com.alibaba.csb.sdk.security.SignUtil.sign(signed, "other"));
        // With null params and api, the result carries no signature even though a secret is given.
        assertFalse(BiapHealper.newParamsMap(null, null, null, null, "sk").containsKey(BiapHealper.SIGNATURE_KEY));
    }

    @Test
    public void urlParamsParseMergeAndEncode() throws Exception {
        // Each pair is split at its first '=', so "k=a=b" keeps "a=b"; decoding turns %20 into a
        // space. The TreeMap gives a fixed order.
        assertEquals("{k=a=b, x=1, y=a b}", new TreeMap<>(BiapHealper.parseUrlParamsMap("u?x=1&y=a%20b&k=a=b", true)).toString());
        // Without decoding, values stay percent-encoded.
        assertEquals("a%20b", BiapHealper.parseUrlParamsMap("u?y=a%20b", false).get("y"));
        assertTrue(BiapHealper.parseUrlParamsMap("u", true).isEmpty());
        // A pair without '=', an empty key, an empty query and an empty pair between "&&" each
        // throw, with the input in the message.
        for (String bad : new String[]{"u?a", "u?=1", "u?", "u?x=1&&y=2"}) {
            try {
                BiapHealper.parseUrlParamsMap(bad, true);
                fail(bad);
            } catch (Exception expected) {
                assertTrue(expected.getMessage().contains(bad));
            }
        }
        Map<String, String> query = new HashMap<>();
        query.put("q", "a b");
        query.put("n", null);
        // The base is trimmed, the space is encoded as '+', and the null-valued n is left out.
        assertEquals("u?q=a+b", BiapHealper.generateAsEncodeRequestUrl(" u ", query));
        // Decoding turns %2B into '+' before it replaces the existing q.
        BiapHealper.mergeParams(query, Collections.singletonMap("q", "c%2Bd"), true);
        assertEquals("c+d", query.get("q"));
        try {
            // A null value makes mergeParams throw, and the message holds the offending map,
            // printed as {z}.
            BiapHealper.mergeParams(query, Collections.singletonMap("z", (String) null), true);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("{z}"));
        }
    }

    @Test
    public void pageUrlsAndPhotoChecksGoToTheConfiguredBase() throws Exception {
        // Biap builds each page URL as the init base plus "/portal/#/" and a page path.
        initSdk(base());
        Biap biap = Biap.getInstance();
        assertEquals(base() + "/portal/#/base/info", biap.getIndexUrl());
        assertEquals(base() + "/portal/#/qrcode", biap.getQrCode());
        assertEquals(base() + "/portal/#/Independentcard", biap.getOwnCard());
        // A 4x2 bitmap from 12 zero bytes, turned into bytes to serve as a valid photo.
        byte[] jpeg = BitmapUtil.bitmap2Bytes(BitmapUtil.getBitmap(4, 2, new byte[12], 0));

        CheckPhotoBean bean = new CheckPhotoBean();
        bean.setToken("t1");
        bean.setChannelNo("c1");
        bean.setAac002("110");
        assertEquals("900006", msgCode(biap.checkPhoto(bean, jpeg)));  // sign check lacks aac003
        bean.setAac003("张三");
        assertEquals("000000", msgCode(biap.checkPhoto(bean, jpeg)));
        // A successful check also writes the detected format into the bean's aae586.
        assertEquals("JPEG", bean.getAae586());
        // Bytes that are not an image give their own code.
        assertEquals("900005", msgCode(biap.checkPhoto(bean, "not a jpeg".getBytes())));
        bean.setFaceType(2);                                          // valid photo needs signNo
        assertEquals("900006", msgCode(biap.checkPhoto(bean, jpeg)));
        bean.setSignNo("s1");
        assertEquals("000000", msgCode(biap.checkPhoto(bean, jpeg)));
        // For faceType 3 a token alone is enough.
        CheckPhotoBean realPerson = new CheckPhotoBean();
        realPerson.setFaceType(3);
        realPerson.setToken("t1");
        assertEquals("000000", msgCode(biap.checkPhoto(realPerson, jpeg)));
    }

    private static String msgCode(String answer) {
        return JSONObject.parseObject(answer).getString("msgCode");
    }
}
