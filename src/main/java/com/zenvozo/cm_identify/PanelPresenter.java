/*
 * Turns a map point into two display strings in the coordinate format currently chosen in the
 * shared coordinate type manager: decimal degrees, degrees-minutes-seconds, or projected meters.
 * The degree formats project the point to WGS84 and put latitude first. The meters format casts
 * the point to the given projection code and puts x first. A zero code switches the shared setting
 * to degrees-minutes-seconds and formats again.
 */
package com.zenvozo.cm_identify;

import com.zenvozo.carrymap.sdk.geometry.GeoPoint;
import com.zenvozo.carrymap.sdk.geometry.SpatialReference;
import com.zenvozo.carrymap.sdk.geometry.UnitConverter;
import com.zenvozo.cm_coordinates.CoordinateTypeManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PanelPresenter {

    /**
     * Returns a two-element array, or null for a null point, for any exception, or for a format
     * that no case handles.
     */
    String[] setCoordinates(GeoPoint value, int spatialReferenceValue)  {
        String[] str = new String[2];

        if (value == null) {
            return null;
        }

        CoordinateTypeManager coordinateTypeManager = CoordinateTypeManager.INSTANCE;

        try {
            switch (coordinateTypeManager.getCoordinateType()) {
                case DD:
                    value.project(SpatialReference.wgs84());
                    BigDecimal y = new BigDecimal(value.y);
                    BigDecimal x = new BigDecimal(value.x);
                    // Eight decimals, rounded half up: 30.123456789 becomes 30.12345679 before
                    // being converted back to a double for printing.
                    y = y.setScale(8, BigDecimal.ROUND_HALF_UP);
                    x = x.setScale(8, BigDecimal.ROUND_HALF_UP);
                    str[0] = String.valueOf(y.doubleValue());
                    str[1] = String.valueOf(x.doubleValue());
                    return str;
                case DMS:
                    value.project(SpatialReference.wgs84());
                    Object[] arrX = UnitConverter.translateDecimalDegreesToDMS(value.x);
                    Object[] arrY = UnitConverter.translateDecimalDegreesToDMS(value.y);
                    // The tests are strict, so 0 shows as W or S; the letter carries the sign,
                    // which is why the parts below use absolute values.
                    String sideX = value.x > 0 ? "E" : "W";
                    String sideY = value.y > 0 ? "N" : "S";
                    NumberFormat formatter = new DecimalFormat("#0.00");
                    str[0] = Integer.toString(Math.abs((Integer) arrY[0])) + "°" +
                            Integer.toString(Math.abs((Integer) arrY[1])) + "'" +
                            formatter.format(Math.abs((Double) arrY[2])) + "\"" + sideY;
                    str[1] = Integer.toString(Math.abs((Integer) arrX[0])) + "°" +
                            Integer.toString(Math.abs((Integer) arrX[1])) + "'" +
                            formatter.format(Math.abs((Double) arrX[2])) + "\"" + sideX;

                    return str;
                case METERS:
                    if (spatialReferenceValue != 0) {
                        GeoPoint point = value.castToProjection(new SpatialReference(spatialReferenceValue));
                        NumberFormat fmt = new DecimalFormat("0.00");
                        // Dots replace commas, so locales that format with a comma still give a
                        // dot separator.
                        str[0] = fmt.format(point.x).replace(",", ".");
                        str[1] = fmt.format(point.y).replace(",", ".");

                        return str;
                    } else {
                        // No projection code: fall back to DMS
                        coordinateTypeManager.setCoordinateType(CoordinateTypeManager.CoordinateType.DMS);
                        // The type is set before recursing, so this call takes the DMS branch once
                        // and later calls stay on DMS.
                        return setCoordinates(value,spatialReferenceValue);
                    }
            }
        } catch (Exception e) {

        }
        return null;
    }
}
