/*
 * Receives field-table events: recheck new fields after an edit, and remove a field.
 */
package com.zenvozo.cm_fields;

public interface TableListener {

	void onCheckNewFields();
	
    void onRemoveFieldClicked(ManagedField managedField);
    
}
