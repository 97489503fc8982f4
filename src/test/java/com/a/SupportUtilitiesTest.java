package com.a;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.a.f.json.JsonArray;
import com.a.f.json.JsonException;
import com.a.support.Base64Utils;
import com.a.support.CountingInputStream;
import com.a.support.HttpDates;
import com.a.support.IdentityCache;
import com.a.support.XmlUtils;
import com.client.CacheValue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SupportUtilitiesTest {

	@Test
	public void xmlDropsTheFirstXmlnsAndFollowsPaths() throws Exception {
		String xml = "<Response xmlns=\"urn:a\"><Error><Code> 42 </Code></Error><Item xmlns=\"urn:b\"/></Response>";
		Document document = XmlUtils.parseDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		assertFalse(document.getDocumentElement().hasAttribute("xmlns"));
		assertTrue(((Element) document.getElementsByTagName("Item").item(0)).hasAttribute("xmlns"));
		assertEquals("42", XmlUtils.getNodeValueByPath("Response/Error/Code", document));
		assertNull(XmlUtils.getNodeValueByPath("Response/Error", document));
		assertNull(XmlUtils.getNodeValueByPath("Response/Missing/Code", document));
	}

	@Test
	public void httpDatesReadAndWriteGmt() throws Exception {
		HttpDates dates = new HttpDates();
		assertEquals(1500L, dates.parseIsoDate("1970-01-01T00:00:01.500Z").getTime());
		assertEquals(2000L, dates.parseIsoDate("1970-01-01T00:00:02Z").getTime());
		assertThrows(ParseException.class, () -> dates.parseIsoDate("yesterday"));
		assertEquals("Thu, 01 Jan 1970 00:00:00 GMT", dates.formatRfc1123Date(new Date(0)));
		assertEquals(new Date(86400000L), dates.parseRfc1123Date("Fri, 02 Jan 1970 00:00:00 GMT"));
	}

	@Test
	public void base64AndHex() {
		assertArrayEquals(new byte[] { 10, -1 }, Base64Utils.hexToBytes("0aff"));
		assertEquals("aGk=", Base64Utils.encodeBase64String("hi".getBytes(StandardCharsets.UTF_8)));
		assertArrayEquals("hi".getBytes(StandardCharsets.UTF_8), Base64Utils.decodeBase64("aGk="));
	}

	@Test
	public void countingInputStreamCountsReadsNotSkipsOrEnd() throws Exception {
		CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(new byte[10]));
		in.read();
		in.skip(2);
		assertEquals(4, in.read(new byte[4]));
		assertEquals(3, in.read(new byte[8], 0, 8));
		assertEquals(-1, in.read());
		assertEquals(8, in.getBytesRead());
	}

	@Test
	public void jsonArrayText() throws Exception {
		assertEquals("[1,\"a\\\"b\\\\\\u000a\",null,true,[2.5,\"x\"]]",
				new JsonArray(Arrays.asList(1, "a\"b\\\n", null, true, new Object[] { 2.5, "x" })).toString());
		assertEquals("[1,2]", new JsonArray(new int[] { 1, 2 }).toString());
		assertEquals("[]", new JsonArray((java.util.Collection) null).toString());
		assertNull(new JsonArray(Arrays.asList(Double.NaN)).toString());
		assertThrows(JsonException.class, () -> new JsonArray("text"));
	}

	@Test
	public void identityCacheTakesValuesPastItsSize() throws Exception {
		IdentityCache cache = new IdentityCache();
		Object kept = new Object();
		cache.put(kept, new CacheValue());
		for (int i = 0; i < 48; i++)
			cache.put(new Object(), new CacheValue());
		// putting it again makes it the newest, however often
		for (int i = 0; i < 60; i++)
			cache.put(kept, new CacheValue());
		cache.put(new Object(), new CacheValue());
		cache.put(new Object(), new CacheValue());
		Field entriesField = IdentityCache.class.getDeclaredField("entries");
		entriesField.setAccessible(true);
		Map entries = (Map) entriesField.get(cache);
		assertTrue(entries.containsKey(System.identityHashCode(kept)));
		for (int i = 0; i < 60; i++)
			cache.put(new Object(), new CacheValue());
		cache.put(null, new CacheValue());
		assertEquals(50, entries.size());
	}
}
