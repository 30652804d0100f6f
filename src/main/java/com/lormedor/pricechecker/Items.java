/*
 * Plain data holder for one row of the items table. The static strings give the table and column
 * names, and each instance carries the id, aname, price and barcode values, with the price kept as
 * a String.
 */
package com.lormedor.pricechecker;

public class Items {
    /**
     * Static and not final, so any caller may reassign these names, which changes them for every
     * later reader.
     */
    public static String Table = "items";
    public static String f_Material_id = "Material_id";
    public static String f_Material_aname = "Material_aname";
    public static String f_Material_price = "Material_price";
    public static String f_Material_BarCode = "Material_BarCode";
    private int material_id;
    private String material_aname;
    private String material_price;
    private String material_BarCode;

    /**
     * Assigns through the setters, so any logic added to them also applies here.
     */
    public Items(int material_id, String material_aname, String material_price, String material_BarCode) {
        this.setMaterial_id(material_id);
        this.setMaterial_aname(material_aname);
        this.setMaterial_price(material_price);
        this.setMaterial_BarCode(material_BarCode);
    }

    /**
     * Leaves material_id at 0 and the three strings null until the setters are called.
     */
    public Items() {

    }

    public int getMaterial_id() {
        return material_id;
    }

    public void setMaterial_id(int material_id) {
        this.material_id = material_id;
    }

    public String getMaterial_aname() {
        return material_aname;
    }

    public void setMaterial_aname(String material_aname) {
        this.material_aname = material_aname;
    }

    public String getMaterial_price() {
        return material_price;
    }

    public void setMaterial_price(String material_price) {
        this.material_price = material_price;
    }

    public String getMaterial_BarCode() {
        return material_BarCode;
    }

    public void setMaterial_BarCode(String material_BarCode) {
        this.material_BarCode = material_BarCode;
    }
}
