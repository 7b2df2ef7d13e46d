package com.valronex.anggacandracovermusikmp3;

import android.content.Context;

/**
 * The app's display name, used where a text needs a name and no track gives one.
 */
public final class AppLabels {

    private AppLabels() {
    }

    /**
     * The string resource of the application label, 0 when the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of labelResId; for 0 or -1, the application label as the package manager gives it.
     */
    public static String getAppName(Context context, int labelResId) {
        if (labelResId > 0) {
            return context.getString(labelResId);
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : "";
    }
}
