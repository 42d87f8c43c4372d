package com.belberex.hp.bean;

import java.io.Serializable;

/**
 * 專輯中的一張照片
 * An entry of PhotoAibum's photo list. It is Serializable because the album is.
 */
public class PhotoItem implements Serializable {

    private static final long serialVersionUID = 1L;
}
