/*
 * Read-only accessors for a checkout URL, status, error code and message, and cookie strings.
 */
package com.veltatia.walgreen.appathon.sdk;

import java.util.List;

public interface RemoteCart {
    String getCheckoutUrl();

    String getErrorCode();

    String getErrorMessage();

    List<String> getCookies();

    String getStatus();
}
