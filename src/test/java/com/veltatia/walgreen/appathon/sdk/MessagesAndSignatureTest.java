package com.veltatia.walgreen.appathon.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.veltatia.walgreen.appathon.sdk.html5.HTML5CheckOutServiceImpl.EncryptionManager;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesAndSignatureTest {

	@Test
	public void exceptionMessageJoinsCodeTextAndDetail() {
		assertEquals("Upload failed.", new WagCheckoutContextException(909).getMessage());
		assertEquals("Upload failed.", new WagCheckoutContextException("", 909).getMessage());
		assertEquals("Upload failed.ERROR : timeout", new WagCheckoutContextException("timeout", 909).getMessage());
		assertEquals("Server unavailable.ERROR : java.io.IOException: down",
				new WagCheckoutContextException(new java.io.IOException("down"), 910).getMessage());
		assertEquals("", new WagCheckoutContextException(999, 0).getMessage());
	}

	@Test
	public void findUrlSignatureIsBase64HmacSha1() throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("key".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal("A1+mweb5Url".getBytes(StandardCharsets.UTF_8)));
		assertEquals(expected, EncryptionManager.calculateHMAC("A1+mweb5Url", "key").trim());
		assertThrows(SignatureException.class, () -> EncryptionManager.calculateHMAC("A1+mweb5Url", null));
	}
}
