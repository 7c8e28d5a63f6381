/*
 * Gson fills both fields from the JSON keys statusNumber and statusMessage. With no setters, a
 * missing key leaves 0 or null.
 */
package com.lanvanix.swappyapp.androidpushnotifications;

import com.google.gson.annotations.SerializedName;

public class SendMessageResponse {

    @SerializedName("statusNumber")
    private int statusNumber;

    @SerializedName("statusMessage")
    private String statusMessage;

    public int getStatusNumber() {
        return statusNumber;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
