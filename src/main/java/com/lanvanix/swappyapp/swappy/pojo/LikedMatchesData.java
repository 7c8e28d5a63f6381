/*
 * Gson fills an error flag and a list of MatchesModel from the "likes" array. An absent array
 * leaves the list null, not empty.
 */
package com.lanvanix.swappyapp.swappy.pojo;

import com.lanvanix.swappyapp.swappy.model.MatchesModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LikedMatchesData {

    @SerializedName("errFlag")
    private int errFlag;

    @SerializedName("likes")
    private ArrayList<MatchesModel> likes;

    public int getErrFlag() {
        return errFlag;
    }

    public ArrayList<MatchesModel> getLikes() {
        return likes;
    }
}
