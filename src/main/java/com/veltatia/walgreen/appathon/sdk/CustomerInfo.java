package com.veltatia.walgreen.appathon.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The customer that the checkout page is filled with. toString gives a JSON object, which the
 * cart request nests.
 */
public class CustomerInfo {
    private final String mFirstName;
    private final String mLastName;
    private final String mEmail;
    private final String mPhone;

    public CustomerInfo(String firstName, String lastName, String email, String phone) {
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mEmail = email;
        this.mPhone = phone;
    }

    /**
     * A null field is left out of the object.
     */
    public String toString() {
        JSONObject customer = new JSONObject();
        try {
            customer.put("firstName", mFirstName);
            customer.put("lastName", mLastName);
            customer.put("email", mEmail);
            customer.put("phone", mPhone);
        } catch (JSONException e) {
            // not reached: the keys are not null and the values are strings
        }
        return customer.toString();
    }
}
