// Stand-in for the map engine's LengthFeetCalc: geodesic length (polygons: perimeter) in feet and miles.
package com.zenvozo.carrymap.sdk.util.calculator.feet;

import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.UnitConverter;
import com.zenvozo.carrymap.sdk.geometry.UnitConverter.LinearUnits;
import com.zenvozo.carrymap.sdk.internal.Geodesy;
import com.zenvozo.carrymap.sdk.util.calculator.Calculator;

import java.util.List;

public class LengthFeetCalc extends Calculator {
    public LengthFeetCalc(int formatResId, int feetResId, int milesResId) {
        super(formatResId, feetResId, milesResId);
    }

    @Override
    public List<Result> calculate(Geometry geometry) {
        double meters = Geodesy.length(geometry);
        return results(UnitConverter.convertUnits(meters, LinearUnits.METERS, LinearUnits.FEET), LinearUnits.FEET,
                UnitConverter.convertUnits(meters, LinearUnits.METERS, LinearUnits.MILES), LinearUnits.MILES);
    }
}
