/*
 * Mutable holder for one listed item: its id, name, description, low and high price, image URL and
 * an optional decoded Bitmap. Each setter stores what it is given, with no validation or
 * conversion.
 */
package com.lanvanix.swappyapp.swappy.model;

import android.graphics.Bitmap;

public class ItemListModel {

    private String itemImageUrl;
    /**
     * The Bitmap and itemImageUrl are set independently, so nothing here keeps them describing the
     * same picture.
     */
    private Bitmap itemImage;
    private String itemName;
    private int itemId;
    /**
     * Prices are kept as text, so nothing here checks that they are numeric or that the low price
     * is at most the high one.
     */
    private String itemLowPrice;
    private String itemHighPrice;
    private String itemDescription;

    public String getItemImageUrl() {
        return itemImageUrl;
    }

    public void setItemImageUrl(String itemImageUrl) {
        this.itemImageUrl = itemImageUrl;
    }

    public Bitmap getItemImage() {
        return itemImage;
    }

    public void setItemImage(Bitmap itemImage) {
        this.itemImage = itemImage;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getItemLowPrice() {
        return itemLowPrice;
    }

    public void setItemLowPrice(String itemLowPrice) {
        this.itemLowPrice = itemLowPrice;
    }

    public String getItemHighPrice() {
        return itemHighPrice;
    }

    public void setItemHighPrice(String itemHighPrice) {
        this.itemHighPrice = itemHighPrice;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }
}
