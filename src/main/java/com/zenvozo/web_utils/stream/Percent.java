package com.zenvozo.web_utils.stream;

/**
 * Progress of a stream copy, from 0 to 100.
 */
public class Percent {

    private final int value;

    public Percent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
