package com.brinedor.starcamera.camera.model;

/**
 * The editor's filter list. FilterTextureManager locks on this class while it creates its singleton.
 */
public class FilterInfoManager {
}
