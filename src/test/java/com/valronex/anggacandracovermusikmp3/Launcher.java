/*
 * Opens one of the app's screens the way a phone launcher would, then records what it shows. It
 * prints the texts of every visible view and saves a 720x1280 picture of the screen. start builds
 * a Host first, then calls open, which resolves the package's launcher activities and picks one.
 * open then builds the activity and lets the host settle. After that, start lays out and draws the
 * window by hand. open is static and needs only a Host, so the playback and playlist tests reuse
 * it to reach each screen.
 */
package com.valronex.anggacandracovermusikmp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric as its host: opens the screen named by -Dscreen (default: the first
 * launcher activity), prints its visible texts and writes target/&lt;screen&gt;.png.
 * mvn -B -q test -Dtest=Launcher -Dscreen=Audio586309
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The Host has to exist before the activity does, because its constructor mounts storage,
        // registers the bundled sounds and sets up the service bindings the screen connects to as
        // it is created.
        Host host = new Host();
        Activity activity = open(host, System.getProperty("screen", ""));
        View root = activity.getWindow().getDecorView();
        // The decor view is never attached to a real window here, so it is measured and laid out
        // by hand at a fixed phone size; without this every view stays at zero size and the drawn
        // picture is blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is named after the class actually opened, so a screen name that matched nothing
        // still names the fallback activity that was shown.
        String name = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + name);
    }

    /** Opens a screen from its launcher intent, as the launcher does, and lets the app settle. */
    static Activity open(Host host, String screen) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launch, 0);
        // The first launcher entry is the default: with the default empty property the test is
        // endsWith("."), which no class name satisfies.
        String name = entries.get(0).activityInfo.name;
        for (ResolveInfo entry : entries) {
            // If several entries match, the last one wins.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                name = entry.activityInfo.name;
            }
        }
        launch.setClassName(host.app, name);
        // setup takes the activity through create, start and resume to visible, with the launcher
        // intent as its getIntent().
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launch).setup().get();
        // Delivers the service intents the activity started and drains every looper, so bound
        // services and any loading have finished before the screen is read.
        host.run();
        return activity;
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with all of its children, so texts inside a hidden
        // or gone group are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
