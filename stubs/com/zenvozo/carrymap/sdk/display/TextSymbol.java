// Stand-in for the map engine's TextSymbol: the look of labels, size and halo in millimetres, colors in a FontDef.
package com.zenvozo.carrymap.sdk.display;

import com.zenvozo.carrymap.sdk.drawing.FontDef;
import com.zenvozo.carrymap.sdk.internal.SymbolDef;

public class TextSymbol extends Symbol {
    private static final long serialVersionUID = 1L;

    public TextSymbol() {
        super(new SymbolDef(SymbolDef.TEXT));
        def().size = 3;
        def().font = new FontDef();
        def().font.setColor(0xFF000000);
    }

    TextSymbol(SymbolDef def) {
        super(def);
    }

    public double getSize() {
        return def().size;
    }

    public void setSize(double size) {
        def().size = size;
    }

    public double getHaloSize() {
        return def().haloSize;
    }

    public void setHaloSize(double haloSize) {
        def().haloSize = haloSize;
    }

    /** The text written into a polygon (a text note); null for a label symbol. */
    public String getText() {
        return def().text;
    }

    public void setText(String text) {
        def().text = text;
    }

    /** A copy; setFontDef stores changes. */
    public FontDef getFontDef() {
        FontDef font = new FontDef();
        FontDef own = def().font;
        if (own != null) {
            font.setColor(own.getColor());
            font.setBgColor(own.getBgColor());
        }
        return font;
    }

    public void setFontDef(FontDef fontDef) {
        FontDef font = new FontDef();
        font.setColor(fontDef.getColor());
        font.setBgColor(fontDef.getBgColor());
        def().font = font;
    }
}
