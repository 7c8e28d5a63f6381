/*
 * Gson fills the error fields and a nested MatchesModel from a JSON reply. There are no setters,
 * and missing keys leave 0 or null.
 */
package com.lanvanix.swappyapp.swappy.pojo;

import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.google.gson.annotations.SerializedName;

public class InviteActionData {

    @SerializedName("errFlag")
    private int errFlag;

    @SerializedName("errNum")
    private int errNum;

    @SerializedName("errMsg")
    private String errMsg;

    /**
     * The nested "matchData" object is deserialized into a MatchesModel. The field stays null when
     * the key is absent.
     */
    @SerializedName("matchData")
    private MatchesModel matchData;

    public int getErrFlag() {
        return errFlag;
    }

    public int getErrNum() {
        return errNum;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public MatchesModel getMatchData() {
        return matchData;
    }
}
