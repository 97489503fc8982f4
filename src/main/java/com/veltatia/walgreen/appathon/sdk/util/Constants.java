package com.veltatia.walgreen.appathon.sdk.util;

public final class Constants {

	public static final String SDK_VERSION = "1.0";
	/**
	 * Mutable and shared by every caller; empty until assigned.
	 */
	public static String sAppVer = "";
	public static String sAffiliateId = "";
	public static String sApiKey = "";
	
	public Constants() {
	}
}
