/*
 * Pins down how FabResponseParser and FabHelper read server JSON and raw streams. It covers which
 * fields they pull out, the fallback each gives when a field, the object or the stream is missing,
 * and which parts FabHelper removes before handing an object on. Each test feeds literal JSON
 * through the helpers and checks the exact values returned, so any change to a default (empty
 * string, false or null) fails here.
 */
package com.bridenix.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.bridenix.FabTestBase;
import com.bridenix.helpers.FabHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FabResponseParserTest extends FabTestBase {

	/**
	 * JUnit creates a new test instance for each test method, so each test gets a fresh parser.
	 */
	private final FabResponseParser parser = new FabResponseParser();

	/**
	 * Encodes as UTF-8 so the parser reads the same bytes a server response carrying this text
	 * would have.
	 */
	private static InputStream stream(String text) throws Exception {
		return new ByteArrayInputStream(text.getBytes("UTF-8"));
	}

	@Test
	public void errorsMessagesAndExpiryAreReadWhenPresent() throws Exception {
		// One object carries all four fields, so each getter is checked against a present value;
		// the static checkAppExpired returns the url nested inside app_expired_data.
		JSONObject response = new JSONObject("{\"err_msg\":\"Out of stock\",\"login_err\":true,\"success_msg\":\"Saved\","
				+ "\"app_expired_data\":{\"url\":\"http://store.example/upgrade\"}}");
		assertEquals("Out of stock", parser.getResponseError(response));
		assertTrue(parser.getLoginError(response));
		assertEquals("Saved", parser.getSuccessMessage(response));
		assertEquals("http://store.example/upgrade", FabResponseParser.checkAppExpired(response));

		// Each getter has its own fallback for a missing field: the error and success messages
		// give "", the login flag gives false and expiry gives null. getResponseError also accepts
		// a null object.
		JSONObject empty = new JSONObject();
		assertEquals("", parser.getResponseError(empty));
		assertEquals("", parser.getResponseError(null));
		assertFalse(parser.getLoginError(empty));
		assertEquals("", parser.getSuccessMessage(empty));
		assertNull(FabResponseParser.checkAppExpired(empty));
	}

	@Test
	public void upgradeFlyerIsReadWithItsHtmlText() throws Exception {
		// update_flyer_text.text holds HTML and comes back with its tags stripped, so <b>New</b>
		// version reads New version. url and icon_url are copied as plain strings.
		Bundle flyer = FabResponseParser.getUpgradeFlyerResponse(new JSONObject(
				"{\"update_flyer_text\":{\"text\":\"<b>New</b> version\",\"url\":\"http://store.example/app\",\"icon_url\":\"http://static.store.example/i.png\"}}"));
		assertEquals("New version", flyer.getCharSequence("text").toString());
		assertEquals("http://store.example/app", flyer.getString("url"));
		assertEquals("http://static.store.example/i.png", flyer.getString("icon_url"));
		// Without update_flyer_text the method returns null rather than an empty Bundle.
		assertNull(FabResponseParser.getUpgradeFlyerResponse(new JSONObject()));
	}

	@Test
	public void streamsBecomeTextAndJson() throws Exception {
		// Every line read gets a trailing newline, the last one included, so a, newline, b comes
		// back with a newline after b. A null stream gives "".
		assertEquals("a\nb\n", parser.convertStreamToString(stream("a\nb")));
		assertEquals("", parser.convertStreamToString(null));
		// A newline inside the JSON is accepted. A body that is not JSON, such as an HTML error
		// page, or a null stream gives null instead of throwing.
		assertEquals(1, parser.parseJSONResponse(stream("{\"a\":\n1}")).getInt("a"));
		assertNull(parser.parseJSONResponse(stream("<html>Not found</html>")));
		assertNull(parser.parseJSONResponse(null));
	}

	@Test
	public void helperParsesStreamsAndStripsUnneededParts() throws Exception {
		// The sample has style inside left_menu_bar plus top-level cart_info and feed_last_id; the
		// helper must drop those three and keep everything else, such as items and sale.
		JSONObject json = FabHelper.parseInputStreamToJSONObject(new InputStreamReader(stream(
				"{\"left_menu_bar\":{\"style\":\"dark\",\"items\":[1]},\n\"cart_info\":{\"n\":2},\"feed_last_id\":9,\"sale\":true}")));
		assertFalse(json.getJSONObject("left_menu_bar").has("style"));
		assertTrue(json.getJSONObject("left_menu_bar").has("items"));
		assertFalse(json.has("cart_info"));
		assertFalse(json.has("feed_last_id"));
		assertTrue(json.getBoolean("sale"));
		// A top-level array or a null reader gives null, so only an object is accepted.
		assertNull(FabHelper.parseInputStreamToJSONObject(new InputStreamReader(stream("[1, 2]"))));
		assertNull(FabHelper.parseInputStreamToJSONObject(null));

		// getJsonObjectType names the org.json class of its argument and gives null for anything
		// else, such as a plain String.
		assertEquals("JSONArray", FabHelper.getJsonObjectType(new JSONArray()));
		assertEquals("JSONObject", FabHelper.getJsonObjectType(json));
		assertNull(FabHelper.getJsonObjectType("text"));
	}
}
