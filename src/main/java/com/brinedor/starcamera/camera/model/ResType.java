package com.brinedor.starcamera.camera.model;

/**
 * Where a filter resource lives: in the app's assets, or in a file on the device.
 */
public enum ResType {
    ASSET,
    FILE
}
