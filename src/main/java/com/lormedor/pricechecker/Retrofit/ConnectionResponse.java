/*
 * One login entry as Gson reads it: session token, result text and error code. ServerTest compares
 * the result with "success" and prefixes the session with "dssession=".
 */
package com.lormedor.pricechecker.Retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConnectionResponse {

    @SerializedName("session")
    @Expose
    private String session;

    @SerializedName("result")
    @Expose
    private String result;

    @SerializedName("errorcode")
    @Expose
    private int errorcode;

    public String getSession() {
        return session;
    }

    public String getResult() {
        return result;
    }

    public int getErrorcode() {
        return errorcode;
    }
}
