/*
 * Gson reads the item lookup's "result" array into ItemResult objects; the list stays null when
 * that key is absent.
 */
package com.lormedor.pricechecker.Retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ITemPrice {

    @SerializedName("result")
    @Expose
    private List<ItemResult> result = null;

    public List<ItemResult> getResult() {
        return result;
    }
}
