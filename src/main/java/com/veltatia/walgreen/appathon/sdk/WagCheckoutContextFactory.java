/*
 * Static entry point that returns the context from WagCheckoutContextImpl.getApiContext, refusing
 * a null Application with code 923.
 */
package com.veltatia.walgreen.appathon.sdk;

import android.app.Application;

import com.veltatia.walgreen.appathon.sdk.core.WagCheckoutContextImpl;

public class WagCheckoutContextFactory {
    /**
     * Synchronized on the class, so concurrent callers reach getApiContext one at a time through
     * this method.
     */
    public static synchronized WagCheckoutContext createContext(Application application) throws WagCheckoutContextException {
        if (application == null) {
            throw new WagCheckoutContextException(WagCheckoutContextException.ERR_CODE_NULL_ANDROID_CONTEXT);
        }
        return WagCheckoutContextImpl.getApiContext(application);
    }
}
