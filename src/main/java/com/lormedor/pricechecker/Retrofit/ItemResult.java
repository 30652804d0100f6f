/*
 * Item price reply mapped by Gson: matid and matprice hold the item's id and price, while result
 * and value are strings read from keys of the same names. The boxed Integer and Double fields stay
 * null when the JSON leaves out their key.
 */
package com.lormedor.pricechecker.Retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemResult {
    @SerializedName("matid")
    @Expose
    private Integer matid;

    @SerializedName("matprice")
    @Expose
    private Double matprice;

    @SerializedName("result")
    @Expose
    private String result;


    @SerializedName("value")
    @Expose
    private String value;

    /**
     * Returns the boxed value, which may be null, so assigning it straight to an int throws
     * NullPointerException.
     */
    public Integer getMatid() {
        return matid;
    }

    public void setMatid(Integer matid) {
        this.matid = matid;
    }

    public Double getMatprice() {
        return matprice;
    }

    public void setMatprice(Double matprice) {
        this.matprice = matprice;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
