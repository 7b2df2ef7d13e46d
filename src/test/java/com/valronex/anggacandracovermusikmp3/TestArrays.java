/*
 * Shadows Resources so a test can replace a screen's four parallel playlist arrays (files, titles,
 * descriptions, types), keyed by resource id. put fills the static ARRAYS map, and getStringArray
 * answers from it or else calls the real method. The map is static and shared by every Resources
 * instance, so entries stay until it is cleared.
 */
package com.valronex.anggacandracovermusikmp3;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * A run's own playlist data (the shipped arrays name no outside host): answers getStringArray for the
 * arrays a test puts here; every other array is the app's own. Host empties it.
 */
@Implements(Resources.class)
public class TestArrays extends ShadowResources {
    static final Map<Integer, String[]> ARRAYS = new HashMap<>();
    private static final String[] KINDS = {"files", "titles", "descriptions", "types"};

    @RealObject
    Resources real;

    /** A screen's playlist becomes the rows given, each row a file, title, description and type. */
    static void put(String screen, String[]... rows) throws Exception {
        // Rows are turned into columns: field k of row r becomes element r of array k, so two rows
        // give four arrays of length two. A row with fewer than four fields throws
        // ArrayIndexOutOfBoundsException.
        for (int k = 0; k < KINDS.length; k++) {
            String[] column = new String[rows.length];
            for (int r = 0; r < rows.length; r++) {
                column[r] = rows[r][k];
            }
            ARRAYS.put(R.array.class.getField(screen + "_track_" + KINDS[k]).getInt(null), column);
        }
    }

    /** The shipped first row of a screen's playlist. */
    static String[] firstRow(Resources resources, String screen) throws Exception {
        String[] row = new String[KINDS.length];
        for (int k = 0; k < KINDS.length; k++) {
            // Reads through resources, so while ARRAYS holds this screen under the shadow, the
            // result is the test's first row.
            row[k] = resources.getStringArray(R.array.class.getField(screen + "_track_" + KINDS[k]).getInt(null))[0];
        }
        return row;
    }

    @Implementation
    protected String[] getStringArray(int id) {
        String[] test = ARRAYS.get(id);
        // The clone keeps callers from changing a stored column. @Direct calls the real method,
        // skipping this shadow so the call does not recurse.
        return (test != null) ? test.clone() : reflector(Real.class, real).getStringArray(id);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        String[] getStringArray(int id);
    }
}
