/*
 * Wrapper for a registration reply: the JSON "result" array becomes a list of RegistationResponse,
 * and it stays null when the key is absent.
 */
package com.lormedor.pricechecker.Retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegisterationResult {

    @SerializedName("result")
    @Expose
    private List<RegistationResponse> result = null;

    public List<RegistationResponse> getResult() {
        return result;
    }

    public void setResult(List<RegistationResponse> result) {
        this.result = result;
    }

}
