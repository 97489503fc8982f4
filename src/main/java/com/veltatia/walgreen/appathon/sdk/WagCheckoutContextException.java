package com.veltatia.walgreen.appathon.sdk;

import android.text.TextUtils;

/**
 * Extends Throwable rather than Exception, so catch (Exception e) does not catch it. Being neither
 * an Error nor a RuntimeException, it is checked.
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
    private final int mCode;

    /**
     * Throwable(Throwable) sets the detail message to the cause's toString(), so getMessage
     * appends that text.
     */
    public WagCheckoutContextException(Throwable throwable, int errorCode) {
        super(throwable);
        this.mCode = errorCode;
    }

    /**
     * The second argument is ignored.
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
     * A null or empty detail gives the code text alone. Otherwise the code text is joined to
     * "ERROR : " with no space; code 909 with detail timeout gives "Upload failed.ERROR :
     * timeout".
     */
    public String getMessage() {
        if (TextUtils.isEmpty(super.getMessage())) {
            return new StringBuilder(String.valueOf(getErrorCodeRelatedMessage(this.mCode))).toString();
        }
        return new StringBuilder(String.valueOf(getErrorCodeRelatedMessage(this.mCode))).append("ERROR : ").append(super.getMessage()).toString();
    }

    /**
     * Uses literal codes, so a new or renumbered constant needs a case here too. Unknown codes,
     * including 999, map to an empty string.
     */
    private String getErrorCodeRelatedMessage(int errorCode) {
        switch (errorCode) {
            case 901:
                return "Invalid JSON format received from server.";
            case 902:
                return "Error in encrypting API key. Invalid Signature. Please contact ExampleCorp.";
            case 903:
                return "Maximum upload limit count is reached.";
            case 904:
                return "SDK is already initialized.";
            case 905:
                return "SDK is not Initialized.";
            case 906:
                return "Problem when initalize the SDK.";
            case 907:
                return "Image already uploaded to server.";
            case 908:
                return "Upload cancelled.";
            case 909:
                return "Upload failed.";
            case 910:
                return "Server unavailable.";
            case 911:
                return "No file in the cart.";
            case 912:
                return "Invalid API key.";
            case 913:
                return "Invalid affiliate id.";
            case 914:
                return "Invalid environment argument while initializing SDK.";
            case 915:
                return "Invalid Server URL.";
            case 916:
                return "Invalid image file/no image available.";
            case 917:
                return "Empty image file.";
            case 918:
                return "Illegal SDK state. Upload is already in progress.";
            case 919:
                return "No of images in a batch exceeded current limit of 5.";
            case 920:
                return "Unsupported image format.";
            case ERR_CODE_NO_FILES_TO_UPLOAD /*921*/:
                return "There is no file to upload. All images have been uploaded already.";
            case ERR_CODE_START_UPLOAD_SERVICE /*922*/:
                return "Problem to start background image upload service.";
            case ERR_CODE_NULL_ANDROID_CONTEXT /*923*/:
                return "Android Context is null. It  must be valid android context.";
            case ERR_CODE_NETWORK_UNAVAILABLE /*924*/:
                return "SDK unable to connect to the Internet due to a weak or unavailable signal. Please try again later.";
            default:
                return "";
        }
    }
}
