package com.zenvozo.cm_fields;

import com.zenvozo.carrymap.sdk.geodatabase.FeatureClass;
import com.zenvozo.carrymap.sdk.geodatabase.Field;
import com.zenvozo.carrymap.sdk.gpkg.GPKGMapLayer;
import com.zenvozo.cm_geodatabase.FeatureClassUtilsKt;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of one GeoPackage layer: those a user sees and edits, and new ones added to its table.
 */
public class FieldsRepository {

    private final GPKGMapLayer mapLayer;

    public FieldsRepository(GPKGMapLayer mapLayer) {
        this.mapLayer = mapLayer;
    }

    /** Empty when the layer or its feature class is missing. */
    public List<ManagedField> getFields() {
        List<ManagedField> fields = new ArrayList<>();
        FeatureClass featureClass = mapLayer == null ? null : mapLayer.getFeatureClass();
        if (featureClass == null) {
            return fields;
        }
        for (Field field : featureClass.getAllFields()) {
            if (FeatureClassUtilsKt.isUserAvailable(field)) {
                fields.add(new ManagedField(field));
            }
        }
        return fields;
    }

    public void addFields(List<ManagedField> newFields) {
        FeatureClass featureClass = mapLayer.getFeatureClass();
        for (ManagedField managedField : newFields) {
            featureClass.addField(new Field(managedField.getName(), managedField.getType()));
        }
    }
}
