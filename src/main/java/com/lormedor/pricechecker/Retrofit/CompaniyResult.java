/*
 * Gson reads the companies answer's "result" array into Company objects; the list stays null when
 * that key is absent.
 */
package com.lormedor.pricechecker.Retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CompaniyResult {

    @SerializedName("result")
    @Expose
    private List<Company> result = null;

    public List<Company> getResult() {
        return result;
    }
}
