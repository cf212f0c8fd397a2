// Stand-in for the map engine's FontDef: the colours of a text symbol's font (text and background).
package com.zenvozo.carrymap.sdk.drawing;

import java.io.Serializable;

public class FontDef implements Serializable {
    private static final long serialVersionUID = 1L;

    private int color;
    private int bgColor;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
}
