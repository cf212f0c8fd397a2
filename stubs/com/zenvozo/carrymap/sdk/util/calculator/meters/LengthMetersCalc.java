// Stand-in for the map engine's LengthMetersCalc: geodesic length (polygons: perimeter) in meters and kilometers.
package com.zenvozo.carrymap.sdk.util.calculator.meters;

import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.UnitConverter.LinearUnits;
import com.zenvozo.carrymap.sdk.internal.Geodesy;
import com.zenvozo.carrymap.sdk.util.calculator.Calculator;

import java.util.List;

public class LengthMetersCalc extends Calculator {
    public LengthMetersCalc(int formatResId, int metersResId, int kilometersResId) {
        super(formatResId, metersResId, kilometersResId);
    }

    @Override
    public List<Result> calculate(Geometry geometry) {
        double meters = Geodesy.length(geometry);
        return results(meters, LinearUnits.METERS, meters / 1000.0, LinearUnits.KILOMETERS);
    }
}
