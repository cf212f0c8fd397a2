package com.zenvozo.cm_symbology;

import android.graphics.Bitmap;

import com.zenvozo.ade.core.dispose.DisposeHelper;
import com.zenvozo.carrymap.sdk.display.Symbol;
import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.map.layer.Legend;

import java.io.Serializable;
import java.util.UUID;

/**
 * A CategorySymbol object specifies the symbol of a unique-value category.
 */

public class CategorySymbol implements Serializable {
    /**
     * Kept fixed so serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -8668691222002812884L;

    /**
     * Random per instance and serialized with it: equals and hashCode use only this, so a
     * deserialized copy equals its original while two symbols with the same name and value never
     * do.
     */
    private String uid = UUID.randomUUID().toString();
    private SymbolSource symbolSource;
    private String name;
    private Object value;
    /**
     * isNew starts false and changes only through setNew.
     */
    private boolean isDefault, isNew;

    /**
     * To create a CategorySymbol object for the default value
     *
     * @param symbolSource a SymbolSource specifies the symbol.
     * @param name         the name describing the symbol.
     */
    public CategorySymbol(SymbolSource symbolSource, String name) {
        // Default category: value is always null and isDefault true.
        this.symbolSource = symbolSource;
        this.name = name;
        value = null;
        isDefault = true;
    }

    /**
     * To create a CategorySymbol object
     *
     * @param symbolSource a SymbolSource specifies the symbol
     * @param name         the name describing the symbol
     * @param value        the attribute value determining that the feature should use this symbol.
     */
    public CategorySymbol(SymbolSource symbolSource, String name, Object value) {
        this.symbolSource = symbolSource;
        this.name = name;
        this.value = value;
        isDefault = false;
    }

    /**
     * To return a SymbolSource object
     *
     * @return a SymbolSource object
     */
    public SymbolSource getSymbolSource() {
        return symbolSource;
    }

    /**
     * To obtain a Symbol asynchronously
     *
     * @param disposeHelper a DisposeHelper to manage the threads
     * @param callback      a callback to receive the symbol
     */
    public void getSymbol(DisposeHelper disposeHelper, SymbolSource.Callback callback) {
        symbolSource.getSymbol(disposeHelper, callback);
    }

    /**
     * To return a Symbol synchronously.
     *
     * @return a symbol.
     */
    public Symbol getSymbol() {
        return symbolSource.getSymbol();
    }

    /**
     * To return the name describing the symbol
     *
     * @return the name describing the symbol
     */
    public String getName() {
        return name;
    }

    /**
     * To set the name describing the symbol
     *
     * @param name the name describing the symbol
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * To return the attribute value of the category
     *
     * @return the attribute value of the category
     */
    public Object getValue() {
        return value;
    }

    /**
     * To set the attribute value of the category
     *
     * @param value the attribute value of the category
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * To return whether this symbol is the default symbol
     *
     * @return true if this symbol is the default
     */
    public boolean isDefault() {
        return isDefault;
    }

    /**
     * To return whether this symbol is new
     *
     * @return true if this symbol is new
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * To set whether this symbol is new
     *
     * @param aNew true if this symbol is new
     */
    public void setNew(boolean aNew) {
        // The adapter maps a new symbol to index 0 instead of its list position.
        isNew = aNew;
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // getClass rather than instanceof: a subclass instance is never equal to a CategorySymbol.
        if (obj == null || getClass() != obj.getClass()) return false;
        CategorySymbol that = (CategorySymbol) obj;
        return uid.equals(that.uid);

    }

    /**
     * A symbol entry class
     */
    public static class SymbolEntry {
        /**
         * Exactly one of categorySymbol and entry is non-null, depending on the constructor.
         */
        private final CategorySymbol categorySymbol;
        private final Legend.Entry entry;
        private final String name;

        /**
         * To create a SymbolEntry object
         *
         * @param categorySymbol a category symbol
         */
        public SymbolEntry(CategorySymbol categorySymbol) {
            this.categorySymbol = categorySymbol;
            entry = null;
            // The name is copied now; a later rename of the category symbol is not reflected.
            name = categorySymbol.getName();
        }

        /**
         * To create a SymbolEntry object
         *
         * @param entry a legend entry
         */
        public SymbolEntry(Legend.Entry entry) {
            categorySymbol = null;
            this.entry = entry;
            name = entry.getLabel();
        }

        /**
         * To return the name of the entry
         *
         * @return the name of the entry
         */
        public String getName() {
            return name;
        }

        /**
         * To return the category symbol of the entry
         *
         * @return the category symbol of the entry
         */
        public CategorySymbol getCategorySymbol() {
            return categorySymbol;
        }

        /**
         * To return whether this entry is related to the default symbol
         *
         * @return true if this entry is related to the default symbol
         */
        public boolean isDefault() {
            // An entry built from a legend entry always counts as default.
            return categorySymbol == null || categorySymbol.isDefault();
        }

        /**
         * To obtain the thumbnail preview of the symbol
         *
         * @param width        width of the thumbnail
         * @param height       height of the thumbnail
         * @param geometryType geometry type of the symbol
         * @param callback     to callback the result
         */
        public void getBitmap(DisposeHelper disposeHelper, final int width, final int height, final Geometry.Type geometryType, final SymbolCallback callback) {
            // For a category symbol the bitmap arrives asynchronously and only if a symbol is
            // obtained; a legend entry calls back at once.
            if (categorySymbol != null) {
                categorySymbol.getSymbol(disposeHelper, new SymbolSource.Callback() {
                    @Override
                    public void onObtainSymbol(Symbol symbol) {
                        if (symbol != null) {
                            callback.obtainImage(symbol.getThumbnail(width, height, geometryType));
                        }
                    }
                });
            } else if (entry != null) {
                callback.obtainImage(entry.getBitmap(width, height));
            }
        }

        /**
         * Receives the thumbnail from getBitmap; it may run once or not at all.
         */
        public interface SymbolCallback {
            /**
             * Called when the bitmap is obtained
             *
             * @param bitmap the bitmap representing the entry
             */
            void obtainImage(Bitmap bitmap);
        }
    }
}
