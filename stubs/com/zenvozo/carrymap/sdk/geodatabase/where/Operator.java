// Stand-in for the map engine's where-clause Operator: a comparison of an expression with a value.
package com.zenvozo.carrymap.sdk.geodatabase.where;

public enum Operator {
    EQUAL("=");

    final String sql;

    Operator(String sql) {
        this.sql = sql;
    }
}
