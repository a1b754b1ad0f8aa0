/*
 * Gson model of one image record, mapping the JSON keys number, engine and image to fields; the
 * image data is held as a string in imageB64.
 */
package com.callanex.manage;

import com.google.gson.annotations.SerializedName;

public class Image{
    @SerializedName("number")
    private String number;

    @SerializedName("engine")
    private String engine;

    @SerializedName("image")
    private String imageB64;

    public Image(String number, String engine, String imageB64){
        this.number=number;
        this.engine=engine;
        this.imageB64=imageB64;
    }
    public String getEngine() {
        // Concatenating with "" turns a null field into the string "null", so these getters never
        // return null.
        return "" + this.engine;
    }
    public void setEngine(String engine) {
        this.engine = engine;
    }

    public String getNumber() {
        return "" + this.number;
    }
    public void setNumber(String number) {
        this.number = number;
    }

    public String getImageB64() {
        return "" + this.imageB64;
    }

    public void setImage(String imageB64) {
        this.imageB64= imageB64;
    }

}
