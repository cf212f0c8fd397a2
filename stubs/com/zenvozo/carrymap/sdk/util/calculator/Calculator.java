// Stand-in for the map engine's Calculator: measures a geometry on the ellipsoid in a smaller and a larger
// unit (results in that order), with the string resources to show them.
package com.zenvozo.carrymap.sdk.util.calculator;

import com.zenvozo.carrymap.sdk.geometry.Geometry;

import java.util.Arrays;
import java.util.List;

public abstract class Calculator {
    public static class Result {
        private final double measure;
        private final Object units;
        private final int formatResId;
        private final int unitsResId;

        public Result(double measure, Object units, int formatResId, int unitsResId) {
            this.measure = measure;
            this.units = units;
            this.formatResId = formatResId;
            this.unitsResId = unitsResId;
        }

        public double getMeasure() {
            return measure;
        }

        /** A UnitConverter.LinearUnits or AreaUnits. */
        public Object getUnits() {
            return units;
        }

        public int getFormatResId() {
            return formatResId;
        }

        public int getUnitsResId() {
            return unitsResId;
        }
    }

    protected final int formatResId;
    protected final int minorResId;
    protected final int majorResId;

    protected Calculator(int formatResId, int minorResId, int majorResId) {
        this.formatResId = formatResId;
        this.minorResId = minorResId;
        this.majorResId = majorResId;
    }

    /** The measure in the smaller unit, then in the larger one. */
    public abstract List<Result> calculate(Geometry geometry);

    protected List<Result> results(double minor, Object minorUnits, double major, Object majorUnits) {
        return Arrays.asList(new Result(minor, minorUnits, formatResId, minorResId),
                new Result(major, majorUnits, formatResId, majorResId));
    }

    /** The result in the largest unit that measures at least 1, else in the smallest; null when there is none. */
    public static Result bestResult(List<Result> results) {
        if (results == null || results.isEmpty())
            return null;
        Result best = results.get(0);
        for (Result result : results) {
            if (result.measure >= 1.0)
                best = result;
        }
        return best;
    }
}
