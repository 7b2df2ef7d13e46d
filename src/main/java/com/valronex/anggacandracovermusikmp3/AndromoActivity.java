package com.valronex.anggacandracovermusikmp3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the audio screens. Its onCreate sets the content through the setContentView() hook and
 * installs the Toolbar of that layout as the support action bar. Once the subclass has finished
 * onCreate (and so inflated its controls), onToolbarSwatchReady hands it the toolbar colours of
 * the theme. Managed dialog ids, permission request codes and activity request codes are all
 * left to the subclasses: the base uses none.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go Up to. The parents are the class names
     * the activity lists in getParentClassNamesArray(); one counts only when it is an activity
     * declared by this app.
     */
    public static class ParentNavigator {

        public ParentNavigator() {
        }

        /**
         * The style is the navigation style the caller asks for ("material"); it does not change
         * which parent is found.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * The first parent class name that names a declared activity of this app, or null.
         */
        public String findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            PackageManager pm = activity.getPackageManager();
            for (String name : names) {
                if (name == null || name.length() == 0) {
                    continue;
                }
                try {
                    pm.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not one of ours: try the next name.
                }
            }
            return null;
        }
    }

    private final ParentNavigator upNavigator = new ParentNavigator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    // The Up arrow shows only when a parent screen can be reached.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs after the subclass onCreate, when its controls exist: hands it the toolbar colours of
     * the theme, then lets it load its ads. The background is colorPrimary, the tint is the text
     * colour of the toolbar_theme overlay (-1 when the theme has none, which the subclasses read
     * as "theme default").
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int tint = -1;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tint = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, toolbarTheme));
        }
        onToolbarSwatchReady(background, tint);
        onDelayedAdLoad();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = upNavigator.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The subclass calls this with the menu it has inflated. The base adds no items of its own;
     * the flag is false at every call. Returns true so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the content view, for example setContentView(R.layout.audio_main). The layout holds
     * the Toolbar with id toolbar.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours the window itself.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens, for Up navigation.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return upNavigator.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once, after onCreate, with the toolbar background colour and the tint for controls
     * (-1 for the theme default).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int tintColor) {
    }

    /**
     * Called once the screen is built, when ads may load late. The base has nothing to load; the
     * subclasses load their content ad here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        // With the Toolbar as support action bar the title goes to the toolbar.
        setTitle(titleResId);
    }
}
