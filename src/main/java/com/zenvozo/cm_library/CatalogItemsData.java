/*
 * Holds a view-mode flag, an add-mode flag and a Scanner. Each setter returns the same instance so
 * calls chain, e.g. new CatalogItemsData().setAddMode(true).setScanner(s). Flags that are never
 * set read false, and an unset scanner reads null.
 */
package com.zenvozo.cm_library;

import com.zenvozo.cm_catalog.Scanner;

public class CatalogItemsData {
    private boolean isViewMode;
    private boolean isAddMode;
    private Scanner scanner;

    public CatalogItemsData setViewMode(boolean isViewMode){
        this.isViewMode = isViewMode;

        return this;
    }

    public CatalogItemsData setAddMode(boolean isAddMode){
        this.isAddMode = isAddMode;

        return this;
    }

    public CatalogItemsData setScanner(Scanner scanner){
        this.scanner = scanner;

        return this;
    }

    public boolean isViewMode(){
        return this.isViewMode;
    }

    public boolean isAddMode() {
        return this.isAddMode;
    }

    public Scanner getScanner() {
        return this.scanner;
    }
}
