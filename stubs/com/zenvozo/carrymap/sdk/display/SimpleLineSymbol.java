// Stand-in for the map engine's SimpleLineSymbol: a solid, dashed or dotted stroke.
package com.zenvozo.carrymap.sdk.display;

import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.SymbolDef;

public class SimpleLineSymbol extends LineSymbolEx {
    private static final long serialVersionUID = 1L;

    /** In the order of the engine's line styles. */
    public enum Style {
        SOLID, DASH, DOT, DASH_DOT, NULL
    }

    public SimpleLineSymbol(Style style, int color, double width, JoinType joinType) {
        this(new SymbolDef(SymbolDef.SIMPLE_LINE));
        setStyle(style);
        setColor(color);
        setWidth(width);
        setJoinType(joinType);
    }

    SimpleLineSymbol(SymbolDef def) {
        super(Handles.put(def));
    }

    public Style getStyle() {
        return Style.values()[def().style];
    }

    public void setStyle(Style style) {
        def().style = style.ordinal();
    }
}
