/*
 * Checks, under Robolectric, the small helpers that the SDK's jobs call: JSON field lookup and MD5
 * in Util, JSON-to-map conversion and marker substring extraction, APK version reading, and ID
 * number validation. Each test calls the helpers directly and checks exact return values. There is
 * no shared state between the tests.
 */
package com.qualelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualelio.android.intf.APKHelper;
import com.qualelio.android.intf.JSONHelper;
import com.qualelio.android.intf.UIHelper;
import com.qualelio.android.tool.IdcardValidator;
import com.qualelio.pwdlogin.common.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void doJsonAndMd5() {
		// The object holds one value of each JSON kind, so each assertion below shows how that
		// kind is turned into a string.
		String json = "{\"s\":\"a\",\"n\":6,\"b\":false,\"z\":null,\"o\":{\"k\":1}}";
		assertEquals("a", Util.doJson(json, "s"));
		assertEquals("6", Util.doJson(json, "n"));
		assertEquals("false", Util.doJson(json, "b"));
		// A JSON null gives the same empty string as a missing key, so callers cannot tell the two
		// apart.
		assertEquals("", Util.doJson(json, "z"));
		assertEquals("", Util.doJson(json, "missing"));
		// A nested object is returned as its compact JSON text, not as an empty string.
		assertEquals("{\"k\":1}", Util.doJson(json, "o"));
		// Text that does not parse and null input both give an empty string instead of throwing.
		assertEquals("", Util.doJson("not json", "s"));
		assertEquals("", Util.doJson(null, "s"));

		// These check the digest format: lowercase hex, 32 characters, empty input allowed.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.MD5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.MD5("abc"));
		// Non-ASCII input checks which bytes the text is turned into before hashing.
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", Util.MD5("中文"));
	}

	@Test
	public void jsonHelperShapesAndUiSubstring() throws Exception {
		// The map is built from a list that holds a map, which holds a list and a nested object,
		// so the conversion must recurse through both kinds.
		Map<String, Object> map = JSONHelper.toMap(new JSONObject(
				"{\"list\":[{\"name\":\"alipay\",\"tiers\":[\"6\",30],\"config\":{\"debug\":false}}],\"gone\":null}"));
		// Keys with a JSON null value are dropped rather than stored.
		assertFalse(map.containsKey("gone"));
		Map<?, ?> item = (Map<?, ?>) ((List<?>) map.get("list")).get(0);
		assertEquals("alipay", item.get("name"));
		assertEquals("[6, 30]", item.get("tiers").toString());
		// Nested objects come back as Hashtable, and the boolean below comes back as the string
		// "false".
		assertTrue(item.get("config") instanceof Hashtable);
		assertEquals("false", ((Map<?, ?>) item.get("config")).get("debug"));

		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("age", "18");
		assertEquals("{\"age\":\"18\"}", JSONHelper.toJSON(table).toString());

		// The result is the text between the first marker and the end marker. It is empty when
		// nothing lies between them, and null when either marker is missing.
		assertEquals("9000", UIHelper.substring("resultStatus={", "}", "resultStatus={9000};memo={}"));
		assertEquals("", UIHelper.substring("resultStatus={", "}", "resultStatus={}"));
		assertNull(UIHelper.substring("resultStatus={", "}", "memo={9000}"));
		assertNull(UIHelper.substring("resultStatus={", "}", "resultStatus={9000"));
	}

	@Test
	public void apkVersionOfAMissingArchiveIsNull() {
		// A path to no file yields null rather than an exception.
		assertNull(APKHelper.getAPKVersion(RuntimeEnvironment.getApplication(), "/no/such/file.apk"));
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
		// Seventeen characters is neither the 18-character form nor the 15-digit form, so it is
		// refused.
		assertFalse(v.isValidatedAllIdcard("11010519491231002"));
		assertFalse(v.isValidatedAllIdcard("1101051949123100XX"));
		assertTrue(v.isValidatedAllIdcard("110105491231002"));
		assertFalse(v.isValidatedAllIdcard("110105491331002")); // month 13
		assertFalse(v.isValidatedAllIdcard("99010549123100X"));
		assertFalse(v.isValidatedAllIdcard(null));
	}
}
