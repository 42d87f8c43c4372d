/*
 * Serializable photo album holding a name, a count kept as text, an int for the cover image and a
 * list of PhotoItem entries.
 */
package com.belberex.hp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 照片專輯
 */
public class PhotoAibum implements Serializable {

    /**
     * Fixed at 1; changing it makes albums serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String name; // 專輯名稱
    /**
     * Starts as "0" and is never derived from bitList, so it has to be kept in step with the list
     * by hand.
     */
    private String count = "0"; // 專輯的數目
    private int bitmap; // 專輯等的首張圖
    /**
     * Serializing an album also writes this list, so every PhotoItem in it must be serializable.
     * setBitList stores the caller's list itself, not a copy.
     */
    private List<PhotoItem> bitList = new ArrayList<>();

    public PhotoAibum() {
        super();
    }

    public PhotoAibum(String name, String count, int bitmap) {
        super();
        this.name = name;
        this.count = count;
        this.bitmap = bitmap;
    }

    public List<PhotoItem> getBitList() {
        return bitList;
    }

    public void setBitList(List<PhotoItem> bitList) {
        this.bitList = bitList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public int getBitmap() {
        return bitmap;
    }

    public void setBitmap(int bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return "PhotoAibum [name=" + name + ", count=" + count + ", bitmap=" + bitmap + ", bitList="
                + bitList + "]";
    }

}
