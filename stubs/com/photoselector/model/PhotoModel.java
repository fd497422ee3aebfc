// Stand-in for the photoselector album library (not served by any registry): one picture, by its file path.
package com.photoselector.model;

import java.io.Serializable;

public class PhotoModel implements Serializable {

    private String originalPath;
    private int picIndex;

    public PhotoModel(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public int getPicIndex() {
        return picIndex;
    }

    public void setPicIndex(int picIndex) {
        this.picIndex = picIndex;
    }
}
