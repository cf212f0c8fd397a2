// Stand-in for the map engine's UnitConverter: linear and area units, their conversion and degrees to DMS.
package com.zenvozo.carrymap.sdk.geometry;

public final class UnitConverter {
    /** Engine numbering: SpatialReference's units index this order. */
    public enum LinearUnits {
        UNKNOWN(Double.NaN), METERS(1.0), KILOMETERS(1000.0), FEET(0.3048), MILES(1609.344),
        /** Degrees of the WGS84 equator. */
        DECIMAL_DEGREES(6378137.0 * Math.PI / 180.0);

        final double meters;

        LinearUnits(double meters) {
            this.meters = meters;
        }
    }

    public enum AreaUnits {
        SQUARE_METERS(1.0), SQUARE_KILOMETERS(1e6), HECTARES(1e4), ACRES(4046.8564224), SQUARE_MILES(1609.344 * 1609.344);

        final double squareMeters;

        AreaUnits(double squareMeters) {
            this.squareMeters = squareMeters;
        }
    }

    private UnitConverter() {
    }

    public static double convertUnits(double value, LinearUnits from, LinearUnits to) {
        return from == to ? value : value * from.meters / to.meters;
    }

    public static double convertUnits(double value, AreaUnits from, AreaUnits to) {
        return from == to ? value : value * from.squareMeters / to.squareMeters;
    }

    /** {degrees (Integer), minutes (Integer), seconds (Double)}, each with the sign of the value. */
    public static Object[] translateDecimalDegreesToDMS(double value) {
        double sign = value < 0 ? -1 : 1;
        double seconds = Math.round(Math.abs(value) * 3600 * 1e6) / 1e6;
        int degrees = (int) (seconds / 3600);
        seconds -= degrees * 3600.0;
        int minutes = (int) (seconds / 60);
        seconds -= minutes * 60.0;
        return new Object[]{(int) sign * degrees, (int) sign * minutes, sign * seconds};
    }
}
