package com.brinedor.starcamera.camera.model;

/**
 * One filter of the editor: its id, its shown name and its lookup-table asset (null for the
 * original, "OR").
 */
public class FilterInfo {
    public int id;
    public String name;
    public String lutPath;

    public FilterInfo(int id, String name, String lutPath) {
        this.id = id;
        this.name = name;
        this.lutPath = lutPath;
    }
}
