// Stand-in for the map engine's SquareMetersCalc: geodesic area in square meters and square kilometers.
package com.zenvozo.carrymap.sdk.util.calculator.meters;

import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.UnitConverter.AreaUnits;
import com.zenvozo.carrymap.sdk.internal.Geodesy;
import com.zenvozo.carrymap.sdk.util.calculator.Calculator;

import java.util.List;

public class SquareMetersCalc extends Calculator {
    public SquareMetersCalc(int formatResId, int squareMetersResId, int squareKilometersResId) {
        super(formatResId, squareMetersResId, squareKilometersResId);
    }

    @Override
    public List<Result> calculate(Geometry geometry) {
        double area = Geodesy.area(geometry);
        return results(area, AreaUnits.SQUARE_METERS, area / 1e6, AreaUnits.SQUARE_KILOMETERS);
    }
}
