/*
 * Row model for the field table. It either wraps an existing SDK Field, whose name and type always
 * take precedence, or holds the name and type the user sets for a new field.
 */
package com.zenvozo.cm_fields;

import com.zenvozo.carrymap.sdk.geodatabase.Field;

public class ManagedField {

	private String name;
	private Field.Type type;
	private Field field;
	
	public ManagedField(Field field) {
		this.field = field;
	}
	
	public ManagedField() {
	}
	
	/**
	 * When a Field is wrapped, setName and setType are stored but never returned.
	 */
	public String getName() {
		if (field != null) {
			return field.getName();
		}
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Field.Type getType() {
		if (field != null) {
			return field.getType();
		}
		return type;
	}
	
	public void setType(Field.Type type) {
		this.type = type;
	}
	
	public Field getField() {
		return field;
	}
	
}
