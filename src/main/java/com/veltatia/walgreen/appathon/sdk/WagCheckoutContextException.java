/*
 * Exception carrying an integer error code alongside an optional message or cause, with getMessage
 * prefixing fixed text chosen by the code. Codes run from 901 to 924 plus 999 for unknown; the
 * code is fixed at construction and read back with getErrorCode.
 */
package com.veltatia.walgreen.appathon.sdk;

import android.text.TextUtils;

/**
 * Extends Throwable directly, not Exception, so it is checked yet a catch of Exception does not
 * handle it; only a catch of this type or of Throwable does.
 */
public class WagCheckoutContextException extends Throwable {
    public static final int ERR_CODE_ALREADY_INITIALIZED = 904;
    public static final int ERR_CODE_EMPTY_CART = 911;
    public static final int ERR_CODE_EMPTY_FILE = 917;
    public static final int ERR_CODE_EXCEED_BATCH_IMAGE_COUNT = 919;
    public static final int ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT = 903;
    public static final int ERR_CODE_FILE_ALREADY_ADDED = 907;
    public static final int ERR_CODE_HTTP = 910;
    public static final int ERR_CODE_ILLEGAL_STATE = 918;
    public static final int ERR_CODE_INITIALIZATION = 906;
    public static final int ERR_CODE_INVALID_AFFILIATE_ID = 913;
    public static final int ERR_CODE_INVALID_API_KEY = 912;
    public static final int ERR_CODE_INVALID_ENVIROLMENT = 914;
    public static final int ERR_CODE_INVALID_IMAGE = 916;
    public static final int ERR_CODE_INVALID_SEVER_URL = 915;
    public static final int ERR_CODE_JSON_EXCEPTION = 901;
    public static final int ERR_CODE_NETWORK_UNAVAILABLE = 924;
    public static final int ERR_CODE_NOT_INITIALIZED = 905;
    public static final int ERR_CODE_NO_FILES_TO_UPLOAD = 921;
    public static final int ERR_CODE_NULL_ANDROID_CONTEXT = 923;
    public static final int ERR_CODE_SIGNATURE_EXCEPTION = 902;
    public static final int ERR_CODE_START_UPLOAD_SERVICE = 922;
    public static final int ERR_CODE_UNKNOWN = 999;
    public static final int ERR_CODE_UNSUPPORTED_IMAGE_FORMAT = 920;
    public static final int ERR_CODE_UPLOAD_CANCELED = 908;
    public static final int ERR_CODE_UPLOAD_FAILED = 909;
    /**
     * Set once by each constructor and never changed afterwards.
     */
    private final int mCode;

    /**
     * Throwable(Throwable) sets the detail message to a non-null cause's toString, so getMessage
     * appends that text after the code's message.
     */
    public WagCheckoutContextException(Throwable throwable, int errorCode) {
        super(throwable);
        this.mCode = errorCode;
    }

    /**
     * The second argument is ignored; the result matches the one-argument constructor.
     */
    public WagCheckoutContextException(int errorCode, int dummy) {
        this.mCode = errorCode;
    }

    public WagCheckoutContextException(int errorCode) {
        this.mCode = errorCode;
    }

    public WagCheckoutContextException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.mCode = errorCode;
    }

    public int getErrorCode() {
        return this.mCode;
    }

    /**
     * An empty or null detail gives the code text alone, and an unknown code with no detail gives
     * an empty string. Otherwise the parts are joined with no space: code 910 with detail
     * "timeout" gives "Server unavailable.ERROR : timeout".
     */
    public String getMessage() {
        if (TextUtils.isEmpty(super.getMessage())) {
            return getErrorCodeRelatedMessage(this.mCode);
        }
        return getErrorCodeRelatedMessage(this.mCode) + "ERROR : " + super.getMessage();
    }

    /**
     * A new code constant needs a case here too. Unknown codes, including 999, map to an empty
     * string.
     */
    private String getErrorCodeRelatedMessage(int errorCode) {
        // Each case is keyed by a constant's value, so two constants sharing a value would fail to
        // compile here as duplicate case labels.
        switch (errorCode) {
            case ERR_CODE_JSON_EXCEPTION:
                return "Invalid JSON format received from server.";
            case ERR_CODE_SIGNATURE_EXCEPTION:
                return "Error in encrypting API key. Invalid Signature. Please contact ExampleCorp.";
            case ERR_CODE_EXCEED_UPLOAD_IMAGE_COUNT_LIMIT:
                return "Maximum upload limit count is reached.";
            case ERR_CODE_ALREADY_INITIALIZED:
                return "SDK is already initialized.";
            case ERR_CODE_NOT_INITIALIZED:
                return "SDK is not Initialized.";
            case ERR_CODE_INITIALIZATION:
                return "Problem when initalize the SDK.";
            case ERR_CODE_FILE_ALREADY_ADDED:
                return "Image already uploaded to server.";
            case ERR_CODE_UPLOAD_CANCELED:
                return "Upload cancelled.";
            case ERR_CODE_UPLOAD_FAILED:
                return "Upload failed.";
            case ERR_CODE_HTTP:
                return "Server unavailable.";
            case ERR_CODE_EMPTY_CART:
                return "No file in the cart.";
            case ERR_CODE_INVALID_API_KEY:
                return "Invalid API key.";
            case ERR_CODE_INVALID_AFFILIATE_ID:
                return "Invalid affiliate id.";
            case ERR_CODE_INVALID_ENVIROLMENT:
                return "Invalid environment argument while initializing SDK.";
            case ERR_CODE_INVALID_SEVER_URL:
                return "Invalid Server URL.";
            case ERR_CODE_INVALID_IMAGE:
                return "Invalid image file/no image available.";
            case ERR_CODE_EMPTY_FILE:
                return "Empty image file.";
            case ERR_CODE_ILLEGAL_STATE:
                return "Illegal SDK state. Upload is already in progress.";
            case ERR_CODE_EXCEED_BATCH_IMAGE_COUNT:
                return "No of images in a batch exceeded current limit of 5.";
            case ERR_CODE_UNSUPPORTED_IMAGE_FORMAT:
                return "Unsupported image format.";
            case ERR_CODE_NO_FILES_TO_UPLOAD:
                return "There is no file to upload. All images have been uploaded already.";
            case ERR_CODE_START_UPLOAD_SERVICE:
                return "Problem to start background image upload service.";
            case ERR_CODE_NULL_ANDROID_CONTEXT:
                return "Android Context is null. It  must be valid android context.";
            case ERR_CODE_NETWORK_UNAVAILABLE:
                return "SDK unable to connect to the Internet due to a weak or unavailable signal. Please try again later.";
            default:
                return "";
        }
    }
}
