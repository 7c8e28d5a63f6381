/*
 * JsonParser.parseUserPreferenceResponse fills all three fields. It takes the error flag from a
 * required key, while radius and like-notify come from optional keys that default to 0.
 */
package com.lanvanix.swappyapp.swappy.model;

public class PreferenceModel {

    private int errFlag;
    private int prefRadius;
    private int prefLikeNotify;

    public int getErrFlag() {
        return errFlag;
    }

    public void setErrFlag(int errFlag) {
        this.errFlag = errFlag;
    }

    public int getPrefRadius() {
        return prefRadius;
    }

    public void setPrefRadius(int prefRadius) {
        this.prefRadius = prefRadius;
    }

    public int getPrefLikeNotify() {
        return prefLikeNotify;
    }

    public void setPrefLikeNotify(int prefLikeNotify) {
        this.prefLikeNotify = prefLikeNotify;
    }
}
