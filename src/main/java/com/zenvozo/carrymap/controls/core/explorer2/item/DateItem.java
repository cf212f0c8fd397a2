package com.zenvozo.carrymap.controls.core.explorer2.item;

/**
 * An entry usable only between two dates (milliseconds since 1970, null for no limit).
 */
public interface DateItem extends Item {

    Long getStartDate();

    Long getExpireDate();
}
