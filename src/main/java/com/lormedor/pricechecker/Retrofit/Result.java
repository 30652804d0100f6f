/*
 * Wrapper for a connection reply: the JSON "result" array becomes a list of ConnectionResponse,
 * and it is null if the key is missing.
 */
package com.lormedor.pricechecker.Retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Result {

    @SerializedName("result")
    @Expose
    private List<ConnectionResponse> result = null;

    public List<ConnectionResponse> getResult() {
        return result;
    }

    public void setResult(List<ConnectionResponse> result) {
        this.result = result;
    }

}
