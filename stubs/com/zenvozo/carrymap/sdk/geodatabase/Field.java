// Stand-in for the map engine's Field: a field (column) of a table or feature class. Fields are equal by
// name ignoring case; the OID and SHAPE fields stand for a table's key and geometry column whatever their name.
package com.zenvozo.carrymap.sdk.geodatabase;

import java.io.Serializable;
import java.util.Locale;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        UNDEFINED, SMALL_INTEGER, INTEGER, BIG_INTEGER, SINGLE, DOUBLE, STRING, DATE, OID, GEOMETRY, BLOB, RASTER,
        GUID, ANNOTATION, BOOLEAN
    }

    public static final Field OID = new Field("fid", Type.OID).setNullable(false).setEditable(false);
    public static final Field SHAPE = new Field("geom", Type.GEOMETRY);
    public static final Field NAME = new Field("Name", Type.STRING);

    private final String name;
    private final Type type;
    private String aliasName;
    private boolean visible = true;
    private boolean nullable = true;
    private boolean required;
    private boolean editable = true;
    private int length;
    private Object defaultValue;
    private String regExp;

    public Field(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /** The alias, or the name when there is none. */
    public String getAliasName() {
        return aliasName == null || aliasName.isEmpty() ? name : aliasName;
    }

    public Field setAliasName(String aliasName) {
        this.aliasName = aliasName;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public Field setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isNullable() {
        return nullable;
    }

    public Field setNullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public Field setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isEditable() {
        return editable && type != Type.OID;
    }

    public Field setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    /** Maximum text length; 0 when not limited. */
    public int getLength() {
        return length;
    }

    public int getValueLength() {
        return length;
    }

    public Field setValueLength(int length) {
        this.length = length;
        return this;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Field setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /** A pattern values must match; null when there is none. */
    public String getRegExp() {
        return regExp;
    }

    /** Whether this field stands for the column: the key and geometry fields match by type. */
    public boolean matches(Field column) {
        if (type == Type.OID && column.type == Type.OID)
            return true;
        return equals(column);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Field && ((Field) o).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + type + ")";
    }
}
