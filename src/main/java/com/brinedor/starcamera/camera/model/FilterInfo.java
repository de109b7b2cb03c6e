package com.brinedor.starcamera.camera.model;

/**
 * One filter of the editor: its id, its shown name (also in simplified and traditional Chinese) and
 * its lookup-table asset (null for the original, "OR").
 */
public class FilterInfo {
    public int id;
    public String name;
    public String name_cn;
    public String name_tw;
    /**
     * An asset path such as "filter/lut_latte.png".
     */
    public String lutPath;

    public FilterInfo(int id, String name, String nameCn, String nameTw, String lutPath) {
        this.id = id;
        this.name = name;
        this.name_cn = nameCn;
        this.name_tw = nameTw;
        this.lutPath = lutPath;
    }
}
