package com.veltatia.walgreen.appathon.sdk.util;

public final class Constants {

	public static final String SDK_VERSION = "1.0";
	/**
	 * Mutable and shared by every caller; empty until assigned.
	 */
	public static String sAppVer = "";
	public static String sAffiliateId = "";
	public static String sApiKey = "";
	/**
	 * Upload server URL for each environment code (0 development, 1 production); empty until
	 * the app assigns them.
	 */
	public static String[] sUploadUrls = { "", "" };
	
	public Constants() {
	}
}
