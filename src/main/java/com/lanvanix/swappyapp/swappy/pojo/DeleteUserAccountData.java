/*
 * Gson fills the three fields from the keys errFlag, errNum and errMsg. There are no setters, and
 * absent keys leave 0 or null.
 */
package com.lanvanix.swappyapp.swappy.pojo;

import com.google.gson.annotations.SerializedName;

public class DeleteUserAccountData {

    @SerializedName("errFlag")
    private int errFlag;

    @SerializedName("errNum")
    private int errNum;

    @SerializedName("errMsg")
    private String errMsg;

    public int getErrFlag() {
        return errFlag;
    }

    public int getErrNum() {
        return errNum;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
