/*
 * Company record whose name and id are mapped from the JSON keys companyname and companyid, with a
 * list of Branches attached through setCompanyBranches. The static Table and f_ strings name a
 * table and its columns.
 */
package com.lormedor.pricechecker.Retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Company {
    public static  String Table="companies";
    public static  String f_Company_Id="companyid";
    public static  String f_Company_Name="companyname";


    @SerializedName("companyname")
    @Expose
    private String companyname;
    @SerializedName("companyid")
    @Expose
    private int companyid;

    /**
     * Carries no SerializedName or Expose annotation, unlike the mapped fields.
     */
    private List<Branches> companyBranches;

    public Company(int companyid, String companyname) {
        this.companyid=companyid;
        this.companyname=companyname;
        // Only this constructor sets the empty list. setCompanyBranches stores the caller's
        // reference without copying it, and getBranches hands back that same list, so changes made
        // through either are shared.
        companyBranches=new ArrayList<>();
    }

    public String getCompanyname() {
        return companyname;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public int getCompanyid() {
        return companyid;
    }

    public void setCompanyid(int companyid) {
        this.companyid = companyid;
    }

    public void setCompanyBranches(List<Branches> companyBranches) {
        this.companyBranches = companyBranches;
    }

    public List<Branches> getBranches(){return companyBranches;}
}
