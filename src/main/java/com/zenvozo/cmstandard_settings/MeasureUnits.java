/*
 * Defines the two measurement-unit systems the settings offer. Each system is tied to a string
 * resource whose text is the value persisted in preferences. Each one supplies the length and area
 * unit data used for map measuring, plus the matching length and area calculators built from the
 * same format and unit string resources. find maps a stored key string back to its constant.
 */
package com.zenvozo.cmstandard_settings;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.zenvozo.carrymap.map_measure.MapMeasureContract;
import com.zenvozo.carrymap.sdk.geometry.UnitConverter;
import com.zenvozo.carrymap.sdk.util.calculator.Calculator;
import com.zenvozo.carrymap.sdk.util.calculator.feet.AcrCalc;
import com.zenvozo.carrymap.sdk.util.calculator.feet.LengthFeetCalc;
import com.zenvozo.carrymap.sdk.util.calculator.meters.LengthMetersCalc;
import com.zenvozo.carrymap.sdk.util.calculator.meters.SquareMetersCalc;

public enum MeasureUnits {
    /**
     * Metric: length in metres and kilometres; area in either hectares or square metres and square
     * kilometres, depending on the flag.
     */
    METERS(R.string.settings_measure_units_meters_key) {
        @Override
        public MapMeasureContract.UnitsData unitsData(Boolean isHectares) {
            // isHectares is unboxed here, so a null argument throws a NullPointerException. In
            // hectares mode both unit entries are hectares, so area is never shown in a second
            // unit.
            MapMeasureContract.UnitsData.RidData areaUnits = isHectares ?
                new MapMeasureContract.UnitsData.RidData<>(
                    R.string.frg_map_mv_area_format_string,
                    new MapMeasureContract.UnitsData.UnitRID<>(R.string.area_ha, UnitConverter.AreaUnits.HECTARES),
                    new MapMeasureContract.UnitsData.UnitRID<>(R.string.area_ha, UnitConverter.AreaUnits.HECTARES)
            ) : new MapMeasureContract.UnitsData.RidData<>(
                    R.string.frg_map_mv_area_format_string,
                    new MapMeasureContract.UnitsData.UnitRID<>(R.string.area_m2, UnitConverter.AreaUnits.SQUARE_METERS),
                    new MapMeasureContract.UnitsData.UnitRID<>(R.string.area_km2, UnitConverter.AreaUnits.SQUARE_KILOMETERS)
            );
            return new MapMeasureContract.UnitsData(
                    new MapMeasureContract.UnitsData.RidData<>(
                            R.string.frg_map_mv_length_format_string,
                            new MapMeasureContract.UnitsData.UnitRID<>(R.string.length_m, UnitConverter.LinearUnits.METERS),
                            new MapMeasureContract.UnitsData.UnitRID<>(R.string.length_km, UnitConverter.LinearUnits.KILOMETERS)
                    ),
                    areaUnits
            );
        }

        @Override
        public Calculator getLengthCalculator() {
            // Uses the same format and unit resources as the METERS length data, so calculator
            // text and unit data agree.
            return new LengthMetersCalc(R.string.frg_map_mv_length_format_string,
                    R.string.length_m, R.string.length_km);
        }

        @Override
        public Calculator getSquareCalculator() {
            return new SquareMetersCalc(R.string.frg_map_mv_area_format_string,
                    R.string.area_m2, R.string.area_km2);
        }
    },
    /**
     * Imperial: the isHectares flag is ignored, and area is always acres and square miles while
     * length is feet and miles.
     */
    FEET(R.string.settings_measure_units_feet_key) {
        @Override
        public MapMeasureContract.UnitsData unitsData(Boolean isHectares) {
            return new MapMeasureContract.UnitsData(
                    new MapMeasureContract.UnitsData.RidData<>(
                            R.string.frg_map_mv_length_format_string,
                            new MapMeasureContract.UnitsData.UnitRID<>(R.string.length_ft, UnitConverter.LinearUnits.FEET),
                            new MapMeasureContract.UnitsData.UnitRID<>(R.string.length_ml, UnitConverter.LinearUnits.MILES)
                    ),
                    new MapMeasureContract.UnitsData.RidData<>(
                            R.string.frg_map_mv_area_format_string,
                            new MapMeasureContract.UnitsData.UnitRID<>(R.string.area_acr, UnitConverter.AreaUnits.ACRES),
                            new MapMeasureContract.UnitsData.UnitRID<>(R.string.area_ml2, UnitConverter.AreaUnits.SQUARE_MILES)
                    )
            );
        }

        @Override
        public Calculator getLengthCalculator() {
            return new LengthFeetCalc(R.string.frg_map_mv_length_format_string,
                    R.string.length_ft, R.string.length_ml);
        }

        @Override
        public Calculator getSquareCalculator() {
            // Area uses acres and square miles, matching the FEET area data.
            return new AcrCalc(R.string.frg_map_mv_area_format_string,
                    R.string.area_acr, R.string.area_ml2);
        }
    };

    /**
     * Resource id of the persisted key; the string is resolved through a Context on each call, so
     * matching depends on that resource's current text.
     */
    private final int keyResId;

    MeasureUnits(@StringRes int keyResId) {
        this.keyResId = keyResId;
    }

    @NonNull
    public String getKey(@NonNull Context context) {
        return context.getString(keyResId);
    }

    @NonNull
    public static MeasureUnits find(@NonNull Context context, @NonNull String key) {
        // Linear scan over both constants. A key that matches neither resource string, such as a
        // stale stored value, throws IllegalArgumentException instead of returning null.
        for (MeasureUnits value : MeasureUnits.values()) {
            if (value.getKey(context).equals(key)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unknown measure units for specified key.");
    }

    /**
     * Each constant supplies its own implementation. The Boolean flag only affects METERS.
     */
    public abstract MapMeasureContract.UnitsData unitsData(Boolean isHectares);

    public abstract Calculator getLengthCalculator();

    public abstract Calculator getSquareCalculator();
}
