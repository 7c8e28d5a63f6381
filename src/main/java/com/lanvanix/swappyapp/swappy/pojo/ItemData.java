/*
 * Gson target for one item response, mapping each JSON key named in @SerializedName onto a field:
 * distance, item name and description, owner name, last-active text, an image array, and the error
 * flag, number and message. It stores the parsed values as given, with no conversion or
 * validation.
 */
package com.lanvanix.swappyapp.swappy.pojo;

import com.google.gson.annotations.SerializedName;

public class ItemData {

    /**
     * A missing distance key leaves 0.0, which cannot be told apart from a real zero distance.
     */
    @SerializedName("distance")
    private double distance;

    @SerializedName("errFlag")
    private int errFlag;

    @SerializedName("errMsg")
    private String errMsg;

    @SerializedName("errNum")
    private int errNum;

    @SerializedName("itemDesc")
    private String itemDesc;

    @SerializedName("itemName")
    private String itemName;

    @SerializedName("ownerName")
    private String ownerName;

    /**
     * Kept as the server's text and not parsed into a date here.
     */
    @SerializedName("lastActive")
    private String lastActive;

    /**
     * Null when the JSON has no images key; otherwise the elements keep the order of the JSON
     * array.
     */
    @SerializedName("images")
    private String[] images;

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

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public String getLastActive() {
        return lastActive;
    }

    public void setLastActive(String lastActive) {
        this.lastActive = lastActive;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String[] getImages() {
        return images;
    }

    public void setImages(String[] images) {
        this.images = images;
    }
}
