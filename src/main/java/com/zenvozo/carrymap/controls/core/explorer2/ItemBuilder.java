package com.zenvozo.carrymap.controls.core.explorer2;

import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;

import java.io.Serializable;

/**
 * Makes the library entry of one kind of source.
 */
public interface ItemBuilder extends Serializable {

    boolean isSuitable(Source source);

    /** Null when the source is not of this builder's kind. */
    Item build(Source source);
}
