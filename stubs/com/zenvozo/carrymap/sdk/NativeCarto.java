// Stand-in for the map engine's native functions of cartography: symbols (engine object internal.SymbolDef)
// and the maker's map files (map catalogs, see internal.MapFile). NativeMap inherits these.
package com.zenvozo.carrymap.sdk;

import com.zenvozo.carrymap.sdk.internal.Handles;
import com.zenvozo.carrymap.sdk.internal.SymbolDef;

public abstract class NativeCarto extends NativeData {
    protected NativeCarto() {
    }

    // ---- symbols

    public static long SimpleMarkerSymbolCreate() {
        SymbolDef def = new SymbolDef(SymbolDef.SIMPLE_MARKER);
        def.size = 2;
        return Handles.put(def);
    }

    public static int SimpleMarkerSymbolGetStyle(long handle) {
        return SymbolDef.of(handle).style;
    }

    public static void SimpleMarkerSymbolSetStyle(long handle, int style) {
        SymbolDef.of(handle).style = style;
    }

    /** A new handle to the marker's fill symbol, or 0 without one. */
    public static long SimpleMarkerSymbolGetFillSymbol(long handle) {
        SymbolDef fill = SymbolDef.of(handle).fill;
        return fill == null ? 0 : Handles.putWeak(fill);
    }

    public static void SimpleMarkerSymbolSetFillSymbol(long handle, long fill) {
        SymbolDef.of(handle).fill = SymbolDef.of(fill);
    }

    public static int LineSymbolExGetCapType(long handle) {
        return SymbolDef.of(handle).cap;
    }

    public static void LineSymbolExSetCapType(long handle, int type) {
        SymbolDef.of(handle).cap = type;
    }

    public static int LineSymbolExGetJoinType(long handle) {
        return SymbolDef.of(handle).join;
    }

    public static void LineSymbolExSetJoinType(long handle, int type) {
        SymbolDef.of(handle).join = type;
    }
}
