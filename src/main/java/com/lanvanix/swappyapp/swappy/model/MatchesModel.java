/*
 * Holds one match record, filled by Gson from the server's JSON through the @SerializedName keys
 * and read back through plain getters and setters. With Gson's default naming, fields without an
 * annotation are still read under their own field names, so JSON keys userItemId, picFilePath and
 * ownerPicFilePath would fill them too. Any key absent from the JSON leaves its field null on a
 * new instance.
 */
package com.lanvanix.swappyapp.swappy.model;

import com.google.gson.annotations.SerializedName;

public class MatchesModel {

    @SerializedName("itemId")
    private String itemId;
    private String userItemId;

    @SerializedName("itemName")
    private String itemName;

    /**
     * The JSON key ownerFacebookId fills ownerId, so the field can be renamed freely, but changing
     * the annotation changes which key is parsed.
     */
    @SerializedName("ownerFacebookId")
    private String ownerId;

    @SerializedName("ownerName")
    private String ownerName;

    @SerializedName("ownerPic")
    private String ownerPic;

    @SerializedName("itemDesc")
    private String itemDesc;

    @SerializedName("itemPic")
    private String itemPic;

    /**
     * The accessors getItemPicFilePath and setItemPicFilePath work on picFilePath, so the Java
     * code and the JSON use different names for the same value.
     */
    private String picFilePath;
    private String ownerPicFilePath;

    /**
     * Status is kept as the raw string from the JSON, and no set of allowed values is enforced
     * here.
     */
    @SerializedName("status")
    private String status;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getUserItemId() {
        return userItemId;
    }

    public void setUserItemId(String userItemId) {
        this.userItemId = userItemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerPic() {
        return ownerPic;
    }

    public void setOwnerPic(String ownerPic) {
        this.ownerPic = ownerPic;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public void setItemDesc(String itemDesc) {
        this.itemDesc = itemDesc;
    }

    public String getItemPic() {
        return itemPic;
    }

    public void setItemPic(String itemPic) {
        this.itemPic = itemPic;
    }

    public String getItemPicFilePath() {
        return picFilePath;
    }

    public void setItemPicFilePath(String itemPicFilePath) {
        this.picFilePath = itemPicFilePath;
    }

    public String getOwnerPicFilePath() {
        return ownerPicFilePath;
    }

    public void setOwnerPicFilePath(String ownerPicFilePath) {
        this.ownerPicFilePath = ownerPicFilePath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
