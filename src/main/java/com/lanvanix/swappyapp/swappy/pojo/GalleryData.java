package com.lanvanix.swappyapp.swappy.pojo;

/**
 * One picture of a matched item's gallery, by url.
 */
public class GalleryData {

    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
