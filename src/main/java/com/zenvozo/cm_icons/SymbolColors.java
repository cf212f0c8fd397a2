/*
 * Reads the layer color palette from the layer_colors array resource, with entries that are not
 * colors reading as 0, and can pick one entry at random.
 */
package com.zenvozo.cm_icons;

import android.content.res.TypedArray;

import com.zenvozo.ade.core.ADE;

import java.util.Random;

public class SymbolColors {

    private static final Random random = new Random();

    public static int getRandomSymbolColor() {
        int[] colors = getColors();

        int color = -1;
        // Redraws while the pick is -1, so the result is never -1; an empty palette makes nextInt
        // throw.
        while (color == -1) {
            color = colors[random.nextInt(colors.length)];
        }

        return color;
    }

    public static int[] getColors() {
        TypedArray typedArray = ADE.getResources().obtainTypedArray(R.array.layer_colors);

        int[] colors = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++){
            colors[i] = typedArray.getColor(i,0);
        }
        // Recycled after reading, so each call obtains a fresh array.
        typedArray.recycle();
        return colors;
    }

    public static int getColor(int index) {
        TypedArray typedArray = ADE.getResources().obtainTypedArray(R.array.layer_colors);
        int color = typedArray.getColor(index,0);
        typedArray.recycle();
        return color;
    }

}
