/*
 * Gson reads the image answer's "result" array as strings; ServerTest decodes the first one as
 * Base64 image bytes.
 */
package com.lormedor.pricechecker.Retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ImageResult {

    @SerializedName("result")
    @Expose
    private List<String> result = null;

    public List<String> getResult() {
        return result;
    }
}
