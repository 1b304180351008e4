/*
 * These Robolectric tests drive MainActivity the way a user would, through menu items, drawer
 * rows, button clicks and raw touch events, and then check its views, its preferences and the
 * intents it starts. Each helper that acts on the screen ends with settle, which advances the main
 * looper and draws the window so that posted work and animations finish before the assertions run.
 * The controller field is shared state: settle reads the current activity through it, and tests
 * that rebuild the activity replace it. History rows come from MeasurementStore, and a test may
 * write to it before launching the activity.
 */
package com.jaldeza.ruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jaldeza.ruler.helper.MeasurementStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String STORE_PAGE = "play.google.com/store/apps/details?id=com.jaldeza.ruler";

    private ActivityController<MainActivity> controller;

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Lets posted work and animations run, drawing the window frame by frame as the screen would. */
    private void settle() {
        // One 320 by 470 bitmap is reused as the drawing target for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 10; frame++) {
            // Ten steps of 100 ms advance one second of looper time, with a full draw after each
            // step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            controller.get().getWindow().getDecorView().draw(canvas);
        }
    }

    private MenuItem item(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.top_toolbar)).getMenu().findItem(id);
    }

    private void select(MainActivity activity, int id) {
        // Calls the handler directly with the toolbar's own MenuItem, so no menu has to be opened
        // first.
        activity.onOptionsItemSelected(item(activity, id));
        settle();
    }

    private String pref(MainActivity activity, int key) {
        // Reads the value as a String with a null default. Subdivision flags are also compared as
        // the strings "true" and "false".
        return activity.getSharedPreferences(activity.getString(R.string.ruler_prefs_filename), Context.MODE_PRIVATE)
                .getString(activity.getString(key), null);
    }

    private TextView row(MainActivity activity, int position) {
        // getAdapter on an expandable list returns its flat adapter, so position counts group rows
        // and any expanded child rows in order. With group 0 expanded and one saved row, position
        // 1 is that child and "Rate" moves to 2.
        return (TextView) activity.drawerList.getAdapter().getView(position, null, activity.drawerList);
    }

    /** Clicks the drawer's row at this flat position, as a tap on it would. */
    private TextView clickRow(MainActivity activity, int position) {
        TextView row = row(activity, position);
        // Goes through the list's item click listener with id 0, without a real touch.
        activity.drawerList.performItemClick(row, position, 0);
        settle();
        return row;
    }

    private void touch(MainActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. The event goes to the
        // activity, so its own dispatch logic sees it before any view does.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(MainActivity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        // Down and up are sent back to back with no settle between them, so the pair reads as a
        // tap.
        touch(activity, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    private DrawerLayout drawer(MainActivity activity) {
        return activity.findViewById(R.id.drawer_layout);
    }

    private boolean drawerOpen(MainActivity activity) {
        // The drawer counts as open only when the nav_view panel is open.
        return drawer(activity).isDrawerOpen(activity.findViewById(R.id.nav_view));
    }

    private String snackbar(MainActivity activity) {
        // Reads the text of the shown Snackbar through the design library's own view id.
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void startShowsTheNormalRulerAndTheDrawerRows() {
        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_rulerview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_rulerview_brightness_low).getVisibility());
        // The four fixed drawer groups, with the history group first.
        assertEquals(4, activity.drawerList.getExpandableListAdapter().getGroupCount());
        String[] rows = {"History", "Rate", "Share", "About"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], row(activity, i).getText().toString());
        }
        // A ruler made in code has no background to take the corner colour from.
        new RulerView(activity).draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void densityPreferenceCalibratesTheRulers() {
        MainActivity activity = launch();
        RulerView ruler = activity.getActiveRulerView();
        ruler.setUnits("in");
        activity.getSharedPreferences(activity.getString(R.string.ruler_prefs_filename), Context.MODE_PRIVATE)
                .edit().putFloat(activity.getString(R.string.ruler_prefs_density), 200).commit();
        // Settles after commit so the activity has handled the change before the guide moves.
        settle();
        ruler.setLeftGuideX(100);
        assertEquals(0.5, ruler.getMeasuredLengthX(), 0.001);
    }

    @Test
    public void draggingTheLeftGuideMeasures() {
        MainActivity activity = launch();
        RulerView ruler = activity.getActiveRulerView();
        float xdpi = ruler.getXdpi(activity);
        // A press at x 165, near the left guide's starting 160 px, grabs that guide. Dragging 100
        // px moves it by the same amount to 260, not to the finger at 265, and the top guide stays
        // at 235.
        touch(activity, MotionEvent.ACTION_DOWN, 165, 400);
        touch(activity, MotionEvent.ACTION_MOVE, 265, 400);
        touch(activity, MotionEvent.ACTION_UP, 265, 400);
        assertEquals(260, ruler.getLeftGuideX(), 0.01);
        assertEquals(235, ruler.getTopGuideY(), 0.01);
        // With the default units the measurement is the guide's position in pixels divided by
        // xdpi.
        assertEquals(260 / xdpi, ruler.getMeasuredLengthX(), 0.001);

        // A touch that is near neither guide moves none.
        touch(activity, MotionEvent.ACTION_DOWN, 50, 400);
        // The press at x 50 is too far from both guides, so this move changes nothing.
        touch(activity, MotionEvent.ACTION_MOVE, 100, 450);
        assertEquals(260, ruler.getLeftGuideX(), 0.01);
    }

    @Test
    public void unitsMenuSetsTheUnitsAndTheSubdivisionItems() {
        MainActivity activity = launch();
        RulerView ruler = activity.getActiveRulerView();
        // The left guide starts at 160 px; each unit's expected length is derived from that in
        // inches, times 25.4 for mm and 2.54 for cm.
        float inches = 160 / ruler.getXdpi(activity);
        Object[][] cases = {
                {R.id.ruler_menu_units_mm, "mm", inches * 25.4f, false},
                {R.id.ruler_menu_units_in, "in", inches, true},
                {R.id.ruler_menu_units_cm, "cm", inches * 2.54f, false},
                {R.id.ruler_menu_units_in_fractional, "in-frac", inches, true},
        };
        for (Object[] c : cases) {
            // Each case selects a different unit from the one before, so every step is a real
            // change.
            select(activity, (Integer) c[0]);
            assertEquals(c[1], pref(activity, R.string.ruler_prefs_units));
            assertEquals(c[1], ruler.getUnits());
            assertEquals((Float) c[2], ruler.getMeasuredLengthX(), 0.001);
            assertTrue(item(activity, (Integer) c[0]).isChecked());
            // The half and eighth subdivision items are enabled only for the two inch units.
            assertEquals(c[3], item(activity, R.id.ruler_menu_subdivision_1_2).isEnabled());
            assertEquals(c[3], item(activity, R.id.ruler_menu_subdivision_1_8).isEnabled());
        }
    }

    @Test
    public void subdivisionItemsToggle() {
        MainActivity activity = launch();
        int[][] items = {
                {R.id.ruler_menu_subdivision_1_2, R.string.ruler_prefs_subdivisons_1_2},
                {R.id.ruler_menu_subdivision_1_4, R.string.ruler_prefs_subdivisons_1_4},
                {R.id.ruler_menu_subdivision_1_8, R.string.ruler_prefs_subdivisons_1_8},
        };
        for (int[] i : items) {
            // All three subdivision items start checked, and two selections in a row must bring
            // each one back to checked with the preference at "true".
            assertTrue(item(activity, i[0]).isChecked());
            select(activity, i[0]);
            assertEquals("false", pref(activity, i[1]));
            assertFalse(item(activity, i[0]).isChecked());
            select(activity, i[0]);
            assertEquals("true", pref(activity, i[1]));
            assertTrue(item(activity, i[0]).isChecked());
        }
    }

    @Test
    public void brightnessSwapsRulersAndKeepsTheGuides() {
        MainActivity activity = launch();
        RulerView normal = activity.findViewById(R.id.main_rulerview);
        RulerView low = activity.findViewById(R.id.main_rulerview_brightness_low);
        // The guides are set on the visible ruler before the swap, so the test can check that they
        // carry over to the other one.
        normal.setLeftGuideX(100);
        normal.setTopGuideY(200);

        select(activity, R.id.ruler_action_brightness);
        assertEquals(low, activity.getActiveRulerView());
        assertEquals(View.GONE, normal.getVisibility());
        assertEquals(100, low.getLeftGuideX(), 0.01);
        assertEquals(200, low.getTopGuideY(), 0.01);
        // The menu title names the theme the next press switches to.
        assertEquals("Light theme", item(activity, R.id.ruler_action_brightness).getTitle().toString());

        low.setLeftGuideX(50);
        select(activity, R.id.ruler_action_brightness);
        assertEquals(normal, activity.getActiveRulerView());
        assertEquals(View.GONE, low.getVisibility());
        assertEquals(50, normal.getLeftGuideX(), 0.01);
        assertEquals("Dark theme", item(activity, R.id.ruler_action_brightness).getTitle().toString());
    }

    @Test
    public void saveStoresTheMeasurementAndOpensTheHistory() {
        MainActivity activity = launch();
        RulerView ruler = activity.getActiveRulerView();
        // Left guide at one inch of pixels and top guide at half an inch, with fractional inch
        // units.
        ruler.setUnits("in-frac");
        ruler.setLeftGuideX(ruler.getXdpi(activity));
        ruler.setTopGuideY(ruler.getYdpi(activity) / 2);

        activity.findViewById(R.id.main_save_measurement_button).performClick();
        settle();
        // Saving opens the drawer and confirms with a Snackbar.
        assertTrue(drawerOpen(activity));
        assertEquals("Measurement saved to history", snackbar(activity));
        // Expanding the history group makes flat position 1 the new row. The row shows decimals
        // with two places and "in", even though the ruler uses fractional units.
        activity.drawerList.expandGroup(0);
        assertEquals("1.00 x 0.50 in", row(activity, 1).getText().toString());

        activity.findViewById(R.id.main_save_measurement_button).performClick();
        settle();
        // A second save adds a second row rather than replacing the first.
        assertEquals(2, activity.drawerList.getExpandableListAdapter().getChildrenCount(0));

        // The history lasts for a new activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, controller.get().drawerList.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void historyRowPlacesTheGuidesAndClosesTheDrawer() {
        // The row is written and the helper closed before launch, so the activity finds the row
        // when it builds its drawer.
        MeasurementStore store = new MeasurementStore(RuntimeEnvironment.getApplication());
        store.save("2.54", "1.27", "cm");
        store.close();
        MainActivity activity = launch();
        // The drawer is unlocked before opening, since it is locked closed while the toolbar is
        // hidden, as the tap test checks. Passing false opens it without animation.
        drawer(activity).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawer(activity).openDrawer(Gravity.START, false);
        activity.drawerList.expandGroup(0);

        // Position 1 is the saved child row. 2.54 cm is one inch and 1.27 cm is half an inch, so
        // the guides land at xdpi and ydpi / 2 pixels.
        assertEquals("2.54 x 1.27 cm", clickRow(activity, 1).getText().toString());
        RulerView ruler = activity.getActiveRulerView();
        assertEquals("cm", ruler.getUnits());
        assertEquals(ruler.getXdpi(activity), ruler.getLeftGuideX(), 0.1);
        assertEquals(ruler.getYdpi(activity) / 2, ruler.getTopGuideY(), 0.1);
        assertFalse(drawerOpen(activity));
        assertEquals("Measurement Loaded Successfully", snackbar(activity));
    }

    @Test
    public void rateOpensTheStoreAppOrElseItsPage() {
        MainActivity activity = launch();
        clickRow(activity, 1);
        // Without activity checks, Robolectric records a started intent even when nothing handles
        // it, so the market intent shows up here.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.jaldeza.ruler", market.getDataString());

        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + STORE_PAGE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
        // With a browser registered only for the web page and activity checks turned on, the
        // market intent has no handler and cannot start. The next started intent must then be the
        // http page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickRow(activity, 1);
        assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void shareOffersTheStoreLink() {
        MainActivity activity = launch();
        clickRow(activity, 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("A ruler on your screen, to measure anything: https://" + STORE_PAGE,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheDialogThatOkCloses() {
        MainActivity activity = launch();
        clickRow(activity, 3);
        // Takes the most recently shown dialog, which the About row opened.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("We are Acme Apps !", dialog.getTitleView().getText().toString());
        assertTrue(dialog.getContentView().getText().toString().startsWith("Acme Apps Co."));
        assertEquals("OK", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tapTogglesTheToolbarUnlessOnTheBarTheButtonOrTheOpenDrawer() {
        MainActivity activity = launch();
        // The toolbar starts hidden. A tap in the middle of the screen shows it and unlocks the
        // drawer.
        assertFalse(activity.getSupportActionBar().isShowing());
        tap(activity, 100, 300);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer(activity).getDrawerLockMode(Gravity.START));

        View save = activity.findViewById(R.id.main_save_measurement_button);
        // A tap at y 20, on the toolbar, and one 5 px above and to the left of the save button's
        // corner both leave the toolbar showing.
        tap(activity, 100, 20);
        tap(activity, save.getLeft() - 5, save.getTop() - 5);
        assertTrue(activity.getSupportActionBar().isShowing());

        tap(activity, 100, 300);
        assertFalse(activity.getSupportActionBar().isShowing());
        // Hiding the toolbar again also locks the drawer closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer(activity).getDrawerLockMode(Gravity.START));

        // With the drawer open, a tap in the same spot leaves the toolbar hidden.
        drawer(activity).openDrawer(Gravity.START, false);
        tap(activity, 100, 300);
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void guidesSurviveRecreation() {
        MainActivity activity = launch();
        activity.getActiveRulerView().setLeftGuideX(100);
        activity.getActiveRulerView().setTopGuideY(150);
        // recreate destroys the activity and builds a new one, so controller.get() now returns the
        // new instance.
        controller.recreate();
        RulerView ruler = controller.get().getActiveRulerView();
        assertEquals(100, ruler.getLeftGuideX(), 0.01);
        assertEquals(150, ruler.getTopGuideY(), 0.01);
    }

    @Test
    public void unitsDefaultByCountryUnlessSaved() {
        MainActivity activity = launch();
        // The default locale is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into later tests.
        Locale locale = Locale.getDefault();
        try {
            // The US, Canada and Britain default to fractional inches; Germany, like any other
            // country listed here, defaults to cm.
            String[][] cases = {{"US", "in-frac"}, {"CA", "in-frac"}, {"GB", "in-frac"}, {"DE", "cm"}};
            for (String[] c : cases) {
                Locale.setDefault(new Locale("en", c[0]));
                activity.applyUnitsPreference();
                assertEquals(c[1], activity.getActiveRulerView().getUnits());
            }
            SharedPreferences prefs = activity.getSharedPreferences(
                    activity.getString(R.string.ruler_prefs_filename), Context.MODE_PRIVATE);
            // Once a unit is saved, it wins over the locale, even in the US.
            prefs.edit().putString(activity.getString(R.string.ruler_prefs_units), "mm").commit();
            Locale.setDefault(Locale.US);
            activity.applyUnitsPreference();
            assertEquals("mm", activity.getActiveRulerView().getUnits());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void toFractionReducesToThirtySeconds() {
        RulerView ruler = launch().getActiveRulerView();
        // The expected values match rounding the fractional part to the nearest 1/32 and then
        // reducing: 0.3 is 9.6/32, which becomes 10/32, or 5/16. For 2.99 the fraction 0.99 is
        // 31.68/32, which rounds up to 32/32, or 1/1.
        assertEquals("5/16", ruler.toFraction(2.3f));
        assertEquals("0/1", ruler.toFraction(3f));
        assertEquals("1/1", ruler.toFraction(2.99f));
    }

    @Test
    public void guidesStayOnTheScreen() {
        MainActivity activity = launch();
        RulerView ruler = activity.getActiveRulerView();
        // Guides are clamped to the screen: negative values become 0, and values past the edge
        // become the screen's width or height in pixels.
        ruler.setLeftGuideX(-5);
        ruler.setTopGuideY(-5);
        assertEquals(0, ruler.getLeftGuideX(), 0);
        assertEquals(0, ruler.getTopGuideY(), 0);
        ruler.setLeftGuideX(10000);
        ruler.setTopGuideY(10000);
        assertEquals(ruler.getScreenWidth(activity), ruler.getLeftGuideX(), 0);
        assertEquals(ruler.getScreenHeight(activity), ruler.getTopGuideY(), 0);
    }
}
