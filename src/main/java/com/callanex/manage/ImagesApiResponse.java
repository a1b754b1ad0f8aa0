/*
 * Gson model of an image-list reply, holding an engine value, an optional popup message and a list
 * of Image entries.
 */
package com.callanex.manage;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class ImagesApiResponse {

    @SerializedName("engine")
    private String engine = "0";

    @SerializedName("popup")
    private String popup = "";

    @SerializedName("images")
    private List<Image> images = null;

    public String getEngine() {
        return this.engine;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public boolean hasPopup() {
        // Missing keys keep their defaults, engine "0" and popup "", so hasPopup is false unless
        // the reply carries a non-empty popup; images stays null when absent.
        return (this.popup.length()>0);
    }

    public String getPopup() {
        return this.popup;
    }
}
