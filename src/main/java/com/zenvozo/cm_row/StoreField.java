package com.zenvozo.cm_row;

import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.cm_geodatabase.FeatureClassUtilsKt;

import java.io.Serializable;
import java.util.Locale;

/**
 * Serializable handle to one field of a StoreRow. Only the row and the field name are serialized.
 * The Field itself is transient and is looked up again by name on first use.
 */
public class StoreField implements Serializable {

    private static final String DEFAULT_VALUE_PROPERTY = "default_value";
    private static final long serialVersionUID = -863703927494041634L;
    private final StoreRow row;
    private final String fieldName;
    private transient Field field;

    public StoreField(StoreRow row, Field field) {
        this.row = row;
        this.fieldName = field.getName();
        this.field = field;
    }

    /**
     * Key of the form "oid|name", for example "42|HEIGHT" for object 42. Locale.ENGLISH keeps the
     * digits ASCII whatever the device locale.
     */
    public String keyCache() {
        return String.format(Locale.ENGLISH, "%d|%s", row.getOid(), getName());
    }

    /**
     * Получить имя системное! поля
     *
     * @return имя
     */
    public String getName() {
        Field field = getField();
        return field.getName();
    }

    /**
     * Получить поле
     *
     * @return поле или null
     */
    public Field getField() {
        // The field is null after deserialization, so it is resolved again from the row by the
        // stored name. If the row has no such field it stays null, and callers that dereference
        // it, such as getName, throw.
        if (field == null) {
            field = row.getField(fieldName);
        }
        return field;
    }

    public StoreRow getRow() {
        return row;
    }

    /**
     * Получить тип поля
     */
    public Field.Type getType() {
        return getField().getType();
    }

    /**
     * Получить алиас поля
     *
     * @return алиас
     */
    public String getAliasName() {
        Field field = getField();
        return field.getAliasName();
    }

    /**
     * Установить алиас поля
     *
     * @param aliasName алиас
     */
    public Field setAliasName(String aliasName) {
        Field field = getField();
        return field.setAliasName(aliasName);
    }

    /**
     * Определяет видимость поля
     *
     * @return true, если поле видно
     */
    public boolean isVisible() {
        Field field = getField();
        return field.isVisible();
    }

    /**
     * Получить длину поля
     *
     * @return длина
     */
    public int getLength() {
        Field field = getField();
        return field.getValueLength();
    }

    /**
     * Установить длину поля
     *
     * @param length длина
     */
    public Field setLength(int length) {
        Field field = getField();
        return field.setValueLength(length);
    }

    /**
     * Получить значение
     *
     * @return значение или null
     */
    public Object getValue() {
        Field field = getField();
        return row.getValue(field);
    }

    /**
     * Установить значение.
     *
     * @param value значение
     */
    public void setValue(Serializable value) {
        // row is final and only assigned in the constructor, so this only happens for a field
        // constructed with a null row.
        if (row == null) {
            throw new IllegalStateException("Not specified StoreRow. You must associate this field with StoreRow.");
        }
        Field field = getField();
        row.setValue(field, value);
    }

    /**
     * Установить видимость поля.
     *
     * @param visible видимость
     */
    public Field setVisible(boolean visible) {
        final Field field = getField();
        return field.setVisible(visible);
    }

    public String getRegex() {
        Field field = getField();
        return field.getRegExp();
    }

    /**
     * Получить тип поля в формате строки
     *
     * @return строковое представление типа поля
     */
    public String getRawType() {
        Field field = getField();
        return field.getType().name();
    }

    public boolean isRequired() {
        Field field = getField();
        return field.isRequired();
    }

    /**
     * Определяет, редактируемость поля
     *
     * @return true - поле редактируемое
     */
    public boolean isEditable() {
        // Editability depends on the row's layer as well as on the field.
        return FeatureClassUtilsKt.isCMEditable(getField(), row.getLayer());
    }
}
