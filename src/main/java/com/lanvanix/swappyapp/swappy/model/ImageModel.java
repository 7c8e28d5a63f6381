/*
 * Mutable holder for one image, with two integer ids and the image URL, each with a getter and
 * setter and no checks on the values.
 */
package com.lanvanix.swappyapp.swappy.model;

public class ImageModel {

    private int imageId;

    private int indexId;

    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getIndexId() {
        return indexId;
    }

    public void setIndexId(int indexId) {
        this.indexId = indexId;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}
