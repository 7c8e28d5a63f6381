/*
 * A plain mutable holder with no logic, checks or copying: every field is a String that starts
 * null and holds whatever its setter last received. Each getter returns its field unchanged.
 */
package com.lanvanix.swappyapp.androidpushnotifications;

/**
 * One chat message, as kept in the local database and shown in the chat.
 */
public class ChatMessageList {

    private String strSenderFacebookId;
    private String strSenderName;
    private String strSenderId;
    private String strReceiverId;
    /**
     * The two item ids are stored as given, like the user ids above them, and are never parsed
     * here.
     */
    private String strSenderItemId;
    private String strReceiverItemId;
    private String strMessage;
    /**
     * The time is kept as text, and this class neither parses nor checks its format.
     */
    private String strDateTime;
    /**
     * This is a String, not a boolean, and no value is interpreted here, so compare it exactly as
     * the code that sets it writes it.
     */
    private String strFlagForMessageSuccess;

    public String getStrSenderFacebookId() {
        return strSenderFacebookId;
    }

    public void setStrSenderFacebookId(String strSenderFacebookId) {
        this.strSenderFacebookId = strSenderFacebookId;
    }

    public String getStrSenderName() {
        return strSenderName;
    }

    public void setStrSenderName(String strSenderName) {
        this.strSenderName = strSenderName;
    }

    public String getStrSenderId() {
        return strSenderId;
    }

    public void setStrSenderId(String strSenderId) {
        this.strSenderId = strSenderId;
    }

    public String getStrReceiverId() {
        return strReceiverId;
    }

    public void setStrReceiverId(String strReceiverId) {
        this.strReceiverId = strReceiverId;
    }

    public void setStrSenderItemId(String strSenderItemId) {
        this.strSenderItemId = strSenderItemId;
    }

    public void setStrReceiverItemId(String strReceiverItemId) {
        this.strReceiverItemId = strReceiverItemId;
    }

    public String getStrMessage() {
        return strMessage;
    }

    public void setStrMessage(String strMessage) {
        this.strMessage = strMessage;
    }

    public String getStrDateTime() {
        return strDateTime;
    }

    public void setStrDateTime(String strDateTime) {
        this.strDateTime = strDateTime;
    }

    public String getStrFlagForMessageSuccess() {
        return strFlagForMessageSuccess;
    }

    public void setStrFlagForMessageSuccess(String strFlagForMessageSuccess) {
        this.strFlagForMessageSuccess = strFlagForMessageSuccess;
    }
}
