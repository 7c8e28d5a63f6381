/*
 * Gson target for a find-matches response, holding the error flag, number and message plus the
 * list of MatchesModel records behind plain accessors.
 */
package com.lanvanix.swappyapp.swappy.pojo;

import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FindMatchesData {

    @SerializedName("errFlag")
    private int errFlag;

    @SerializedName("errMsg")
    private String errMsg;

    @SerializedName("errNum")
    private int errNum;

    /**
     * Stays null when the JSON has no matches key, so callers must check it before iterating; an
     * empty JSON array gives an empty list instead.
     */
    @SerializedName("matches")
    private ArrayList<MatchesModel> matches;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public int getErrNum() {
        return errNum;
    }

    public void setErrNum(int errNum) {
        this.errNum = errNum;
    }

    public int getErrFlag() {
        return errFlag;
    }

    public void setErrFlag(int errFlag) {
        this.errFlag = errFlag;
    }

    public ArrayList<MatchesModel> getMatches() {
        return matches;
    }

    public void setMatches(ArrayList<MatchesModel> matches) {
        this.matches = matches;
    }
}
