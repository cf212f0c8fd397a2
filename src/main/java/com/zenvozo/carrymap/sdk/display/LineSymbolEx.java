package com.zenvozo.carrymap.sdk.display;

import com.zenvozo.carrymap.sdk.Native;

/**
 * An abstract class that is the base class of {@link HashLineSymbol}, <br>
 * {@link MarkerLineSymbol} and {@link SimpleLineSymbol}<br>
 * <br>// 抽象类哈希线符号，标记线符号的基类，简单线符号
 * */
public abstract class LineSymbolEx extends LineSymbol {
    /**
     * Changing this value makes symbols serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -7975247372897088964L;

    /**
     * The cap type of line edges.<br>
     * 线端点类型<br>
     * BUTT: Line edges are not extended.<br>
     * ROUND: Line edges are extended half the line width, the line edges are round.<br>
     * SQUARE: Line edges are extended half the line width, the line edges are flat.<br>
     * <br>
     * */
    public enum CapType {
        // Line edges are not extended.
        BUTT,
        // Line edges are extended half the line width, the line edges are round.
        ROUND,
        // Line edges are extended half the line width, the line edges are flat.
        SQUARE
    }

    /**
     * The join type of line corners.<br>
     * 拐点类型<br>
     * MITER: The line corners are clipped to an angle.<br>
     * ROUND The line corners are round.<br>
     * BEVEL The line corners are beveled<br>
     * */
    public enum JoinType {
        // The line corners are clipped to an angle.
        MITER,
        // The line corners are round.
        ROUND,
        //The line corners are beveled
        BEVEL
    }

    // constructor
    protected LineSymbolEx(long handle) {
        super(handle);
    }

    /**
     * Returns the cap type of line edges.
     * @return CapType
     * */
    public CapType getCapType() {
        // The native value is an index into CapType.values(), so the constant order must match the
        // native numbering. An index outside the enum throws ArrayIndexOutOfBoundsException.
        return CapType.values()[Native.LineSymbolExGetCapType(this.getHandle())];
    }

    /**
     * Sets the cap type of line edges.
     * @param type The cap type.
     * */
    public void setCapType(CapType type) {
        // Sends the ordinal, so reordering CapType changes what is stored. A null type throws
        // NullPointerException.
        Native.LineSymbolExSetCapType(this.getHandle(), type.ordinal());
    }

    /**
     * Returns the join type of line corners.
     *
     * @return JoinType
     * */
    public JoinType getJoinType() {
        // Index into JoinType.values(); the constant order must match the native numbering, as for
        // CapType.
        return JoinType.values()[Native.LineSymbolExGetJoinType(this.getHandle())];
    }

    /**
     * Sets the join type of line corners.
     * @param type The join type.
     * */
    public void setJoinType(JoinType type) {
        Native.LineSymbolExSetJoinType(this.getHandle(), type.ordinal());
    }
}
