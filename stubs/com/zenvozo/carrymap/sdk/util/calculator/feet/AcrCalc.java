// Stand-in for the map engine's AcrCalc: geodesic area in acres and square miles.
package com.zenvozo.carrymap.sdk.util.calculator.feet;

import com.zenvozo.carrymap.sdk.geometry.Geometry;
import com.zenvozo.carrymap.sdk.geometry.UnitConverter;
import com.zenvozo.carrymap.sdk.geometry.UnitConverter.AreaUnits;
import com.zenvozo.carrymap.sdk.internal.Geodesy;
import com.zenvozo.carrymap.sdk.util.calculator.Calculator;

import java.util.List;

public class AcrCalc extends Calculator {
    public AcrCalc(int formatResId, int acresResId, int squareMilesResId) {
        super(formatResId, acresResId, squareMilesResId);
    }

    @Override
    public List<Result> calculate(Geometry geometry) {
        double area = Geodesy.area(geometry);
        return results(UnitConverter.convertUnits(area, AreaUnits.SQUARE_METERS, AreaUnits.ACRES), AreaUnits.ACRES,
                UnitConverter.convertUnits(area, AreaUnits.SQUARE_METERS, AreaUnits.SQUARE_MILES), AreaUnits.SQUARE_MILES);
    }
}
