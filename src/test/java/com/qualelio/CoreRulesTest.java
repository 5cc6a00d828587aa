package com.qualelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualelio.android.intf.HttpClient;
import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.intf.UIHelper;
import com.qualelio.android.tool.IdcardValidator;
import com.qualelio.android.tool.PrepareHttpData;
import com.qualelio.android.tool.QualelioTools;
import com.qualelio.pwdlogin.common.Util;
import com.qualelio.stub.StubHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void doJsonAndMd5() {
		String json = "{\"s\":\"a\",\"n\":6,\"b\":false,\"z\":null,\"o\":{\"k\":1}}";
		assertEquals("a", Util.doJson(json, "s"));
		assertEquals("6", Util.doJson(json, "n"));
		assertEquals("false", Util.doJson(json, "b"));
		assertEquals("", Util.doJson(json, "z"));
		assertEquals("", Util.doJson(json, "missing"));
		assertEquals("{\"k\":1}", Util.doJson(json, "o"));
		assertEquals("", Util.doJson("not json", "s"));
		assertEquals("", Util.doJson(null, "s"));

		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.MD5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.MD5("abc"));
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", Util.MD5("中文"));
	}

	@Test
	public void serverBaseSettingRewritesOnlySchemeHostAndPort() throws Exception {
		System.clearProperty(Util.SERVER_BASE_PROPERTY);
		assertEquals("https://a.example/p.php?x=1", Util.toServerUrl("https://a.example/p.php?x=1"));
		System.setProperty(Util.SERVER_BASE_PROPERTY, "http://127.0.0.1:1234/");
		assertEquals("http://127.0.0.1:1234/p/q.php?x=1", Util.toServerUrl("https://a.example:8443/p/q.php?x=1"));
		assertEquals("http://127.0.0.1:1234?x=1", Util.toServerUrl("http://b.example?x=1"));
		assertEquals("http://127.0.0.1:1234", Util.toServerUrl("http://a.example"));

		StubHost stubs = StubHost.start();
		try {
			// the stand-in answers account_service.php by path; an unsigned request is refused
			assertEquals("1002", Util.doJson(
					Util.httpGet("https://account-sdk.example/account_service.php", "service=2001"), "status_code"));
			assertEquals("", Util.httpGet("https://account-sdk.example/nothing.php", "a=1"));

			final List<String> got = new ArrayList<String>();
			HttpClient.get("http://mpay-sdk.example/x/account_service.php?service=2001", new HttpClient.HttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					got.add((Looper.myLooper() == Looper.getMainLooper()) + " " + response);
				}

				@Override
				public void onFailure(Throwable e, String errorResponse) {
					got.add("failure");
				}
			});
			HttpClient.get("http://mpay-sdk.example/nothing.php", new HttpClient.HttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					got.add("success");
				}

				@Override
				public void onFailure(Throwable e, String errorResponse) {
					got.add("failure");
				}
			});
			long end = System.currentTimeMillis() + 5000;
			while (got.size() < 2 && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue(got.contains("true {\"status_code\":\"1002\"}"));
			assertTrue(got.contains("failure"));
		} finally {
			stubs.stop();
		}
		assertEquals("", Util.httpGet("http://127.0.0.1:1/account_service.php", "a=1"));
	}

	@Test
	public void jsonHelperShapesAndUiSubstring() throws Exception {
		Map<String, Object> map = JSONHelper.toMap(new JSONObject(
				"{\"list\":[{\"name\":\"alipay\",\"tiers\":[\"6\",30],\"config\":{\"debug\":false}}],\"gone\":null}"));
		assertFalse(map.containsKey("gone"));
		Map<?, ?> item = (Map<?, ?>) ((List<?>) map.get("list")).get(0);
		assertEquals("alipay", item.get("name"));
		assertEquals("[6, 30]", item.get("tiers").toString());
		assertTrue(item.get("config") instanceof Hashtable);
		assertEquals("false", ((Map<?, ?>) item.get("config")).get("debug"));

		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("age", "18");
		assertEquals("{\"age\":\"18\"}", JSONHelper.toJSON(table).toString());

		assertEquals("9000", UIHelper.substring("resultStatus={", "}", "resultStatus={9000};memo={}"));
		assertEquals("", UIHelper.substring("resultStatus={", "}", "resultStatus={}"));
		assertNull(UIHelper.substring("resultStatus={", "}", "memo={9000}"));
		assertNull(UIHelper.substring("resultStatus={", "}", "resultStatus={9000"));
	}

	@Test
	public void idNumbers() {
		IdcardValidator v = new IdcardValidator();
		assertTrue(v.isValidatedAllIdcard("11010519491231002X"));
		assertTrue(v.isValidatedAllIdcard("11010519491231002x"));
		assertTrue(v.isValidatedAllIdcard("440524200002290010")); // 29 February 2000
		assertFalse(v.isValidatedAllIdcard("440524190002290014")); // 1900 had no 29 February
		assertFalse(v.isValidatedAllIdcard("110105194912310021")); // wrong check digit
		assertFalse(v.isValidatedAllIdcard("990105194912310023")); // no such province
		assertFalse(v.isValidatedAllIdcard("110105194902300020")); // 30 February
		assertFalse(v.isValidatedAllIdcard("11010529490101002X")); // born in the future
		assertFalse(v.isValidatedAllIdcard("11010519491231002"));
		assertFalse(v.isValidatedAllIdcard("1101051949123100XX"));
		assertTrue(v.isValidatedAllIdcard("110105491231002"));
		assertFalse(v.isValidatedAllIdcard("110105491331002")); // month 13
		assertFalse(v.isValidatedAllIdcard("99010549123100X"));
		assertFalse(v.isValidatedAllIdcard(null));
	}

	@Test
	public void bindPhoneSeccodeAndStorage() {
		PrepareHttpData data = new PrepareHttpData();
		assertTrue(data.checkSession("3f2a9c0d"));
		assertFalse(data.checkSession(""));
		assertFalse(data.checkSession(null));
		assertFalse(data.checkSession("a&b=c"));
		String seccode = data.generateBindPhoneDatas("3f2a9c0d", "100001", "13800000000");
		assertEquals(Util.MD5("phone=13800000000&session=3f2a9c0d&uid=100001&key=YOUR_SIGN_KEY").toUpperCase(),
				seccode);
		assertFalse(seccode.equals(data.generateBindPhoneDatas("3f2a9c0d", "100001", "13800000001")));

		String root = QualelioTools.getRootFilePathHeader(RuntimeEnvironment.getApplication());
		assertFalse(root.endsWith("/"));
		assertTrue(new File(root).isDirectory() && new File(root).canWrite());
		assertTrue(QualelioTools.getRandomCharAndNumr(16).matches("[A-Za-z0-9]{16}"));
	}
}
