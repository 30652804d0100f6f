/*
 * Gson reads the branches answer's "result" array into Branches objects; the list stays null when
 * that key is absent.
 */
package com.lormedor.pricechecker.Retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BranchesResult {

    @SerializedName("result")
    @Expose
    private List<Branches> result = null;

    public List<Branches> getResult() {
        return result;
    }
}
