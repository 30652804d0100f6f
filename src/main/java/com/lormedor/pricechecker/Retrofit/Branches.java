/*
 * Branch record filled by Gson from the JSON keys branch_id and branchname. The static Table and
 * f_ strings name a table and its columns and differ from the JSON keys, for example Branch_name
 * against branchname.
 */
package com.lormedor.pricechecker.Retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Branches {

    /**
     * These statics are not final, so reassigning one changes the name for every caller.
     */
    public static  String Table="branches";
    public static  String f_Branch_id="Branch_id";
    public static  String f_Branch_name="Branch_name";

    @SerializedName("branch_id")
    @Expose
    private int branch_id;

    @SerializedName("branchname")
    @Expose
    private String branchname;


    public Branches(int branch_id, String branchname) {
        this.branch_id = branch_id;
        this.branchname = branchname;
    }

    public String getBranchname() {
        return branchname;
    }

    public void setBranchname(String branchname) {
        this.branchname = branchname;
    }

    public int getBranch_id() {
        return branch_id;
    }

    public void setBranch_id(int branch_id) {
        this.branch_id = branch_id;
    }
}
