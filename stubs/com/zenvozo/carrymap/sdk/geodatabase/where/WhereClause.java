// Stand-in for the map engine's WhereClause: a row condition, either a field compared with a value (run
// with the value as a query parameter) or a condition text of its own.
package com.zenvozo.carrymap.sdk.geodatabase.where;

import java.io.Serializable;

public class WhereClause implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Expression expression;
    private final Operator operator;
    private final Object value;
    private final String text;

    public WhereClause(Expression expression, Operator operator, Object value) {
        this.expression = expression;
        this.operator = operator;
        this.value = value;
        this.text = null;
    }

    public WhereClause(Expression expression, Object value) {
        this(expression, Operator.EQUAL, value);
    }

    /** A condition text as the data source understands it (SQL for GeoPackage). */
    public WhereClause(String text) {
        this.expression = null;
        this.operator = null;
        this.value = null;
        this.text = text;
    }

    /** Null for a condition text. */
    public Expression getExpression() {
        return expression;
    }

    public Operator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    /** The condition text; null for a comparison. */
    public String getText() {
        return text;
    }

    /** The comparison operator in SQL. */
    public String getOperatorSql() {
        return operator.sql;
    }
}
