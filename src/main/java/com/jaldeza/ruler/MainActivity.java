/*
 * Runs a full-screen on-screen ruler and keeps two RulerView instances, a normal one and a
 * low-brightness one, in step with values stored in SharedPreferences. Menu choices only write
 * preferences; PreferenceChangeListener reacts to each write and calls the matching apply method,
 * which pushes the value into both ruler views and the menu state. A navigation drawer backed by
 * an expandable list offers saved measurements (group 0) and rate, share and about actions (groups
 * 1 to 3). Tapping the ruler toggles the toolbar and the drawer lock, and a delayed handler
 * message puts the window back into immersive mode after focus returns.
 */
package com.jaldeza.ruler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.jaldeza.ruler.adapter.MeasurementAdapter;
import com.jaldeza.ruler.helper.Feedback;
import com.jaldeza.ruler.helper.MeasurementStore;
import com.jaldeza.ruler.modal.Measurement;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private DrawerLayout drawerLayout;
    public ExpandableListView drawerList;
    private ActionBarDrawerToggle drawerToggle;

    public MeasurementAdapter adapter;
    public MeasurementStore measurementStore;
    /**
     * Maps each drawer group title to its child rows; MeasurementAdapter and the child-click
     * listener both look rows up by the title at a group position.
     */
    public HashMap<String, List<Measurement>> childrenMap;
    public List<String> groupTitles;
    /**
     * One shared empty list given to the rate, share and about groups so they expand to no
     * children.
     */
    public List<Measurement> placeholderItems = new ArrayList<Measurement>();
    /**
     * The same list object that childrenMap holds for the history group, so it must be refilled in
     * place rather than replaced, or the adapter would keep showing the old list.
     */
    public List<Measurement> historyItems = new ArrayList<Measurement>();

    private GestureDetectorCompat gestureDetector;
    /**
     * Any message posted here, of which only what == 0 is used, turns immersive mode back on.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            enterImmersiveMode();
        }
    };
    /**
     * Kept as a field because SharedPreferences only holds registered listeners weakly; a local
     * listener could be collected and stop receiving changes.
     */
    private SharedPreferences prefs;
    private PreferenceChangeListener prefsListener;
    private Menu menu;
    /**
     * These strings mirror the stored preferences; brightness is "high" or "low" and each
     * subdivision flag is "true" or "false", as compared in the menu code.
     */
    private String brightness = "high";
    private String subdivisionHalf = "true";
    private String subdivisionQuarter = "true";
    private String subdivisionEighth = "true";
    /**
     * One of "cm", "mm", "in" or "in-frac"; any check with contains("in") matches both inch forms.
     */
    private String units = "in"; // Default to inches
    /**
     * Set while a toolbar slide animation runs, so a second hide cannot start on top of it; the
     * animation end actions clear it again.
     */
    private boolean toolbarAnimating = false;

    /**
     * Removing pending what-0 messages first means repeated calls fold into one, firing delay
     * milliseconds after the last call.
     */
    private void scheduleImmersiveMode(final int delay) {
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * Turns a stored width and height into guide positions in pixels on the visible ruler. Each
     * value is first brought to inches and then multiplied by that axis's dpi. Unknown units leave
     * both guides at 0, and null units do nothing at all.
     */
    private void applyMeasurement(String width, String height, String units) {
        float leftGuideX = 0.0f;
        float topGuideY = 0.0f;

        RulerView rulerView = getActiveRulerView();

        if (units != null) {

            // Only the field changes here; the stored units preference is left as it was.
            this.units = units;
            rulerView.setUnits(units);
            float xdpi = rulerView.getXdpi(getApplicationContext());
            float ydpi = rulerView.getYdpi(getApplicationContext());
            // Centimetres are scaled to millimetres, then to inches: "2.54" gives 25.4 mm, which
            // is 1 in, so with xdpi 160 the guide lands at 160 px.
            if (units.equals("cm")) {
                leftGuideX = ((Float.parseFloat(width) * 10) / 25.4f) * xdpi;
                topGuideY = ((Float.parseFloat(height) * 10) / 25.4f) * ydpi;
            }

            // Matches both "in" and "in-frac", since inch values are already in inches.
            if (units.contains("in")) {
                leftGuideX = Float.parseFloat(width) * xdpi;
                topGuideY = Float.parseFloat(height) * ydpi;
            }

            // Millimetres divide straight by 25.4: "50.8" is 2 in, which is 320 px at 160 dpi.
            if (units.equals("mm")) {
                leftGuideX = (Float.parseFloat(width) / 25.4f) * xdpi;
                topGuideY = (Float.parseFloat(height) / 25.4f) * ydpi;
            }

            rulerView.setLeftGuideX(leftGuideX);
            rulerView.setTopGuideY(topGuideY);
            drawerLayout.closeDrawer(findViewById(R.id.nav_view));
            // Loading cm or mm greys out the inch fraction items; this needs menu to be set
            // already.
            updateSubdivisionMenuEnabled();
            Feedback.show("Measurement Loaded Successfully", rulerView, getApplicationContext());
        }
    }

    /**
     * The sticky immersive flags exist only from KitKat on; older devices keep the fullscreen
     * window flag set in onCreate.
     */
    private void enterImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void setupDrawerListeners() {
        // Set the drawer group click (toggle) listener

        drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Group positions follow the order in which initMeasurementLists adds titles: 1 is
                // rate, 2 is share, 3 is about.
                if (groupPosition == 1) {
                    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    // Tries the store app's market scheme first; if no activity handles it, falls
                    // back to opening the store page in a browser.
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                    }
                }

                // Builds a plain-text share whose body is the ruler_to_measure string followed by
                // the app's store page address.
                if (groupPosition == 2) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(android.content.Intent.EXTRA_SUBJECT, getApplication().getApplicationInfo().name);
                    share.putExtra(Intent.EXTRA_TEXT, getString(R.string.ruler_to_measure) + "https://play.google.com/store/apps/details?id=" +
                            getApplication().getPackageName());

                    startActivity(Intent.createChooser(share, "Share via"));

                }

                if (groupPosition == 3) {

                    // Shows a light-themed, cancelable about dialog whose only button dismisses
                    // it.
                    new MaterialDialog.Builder(MainActivity.this)
                            .title("We are Acme Apps !")
                            .theme(Theme.LIGHT)
                            .content("Acme Apps Co. \n\n Write to us at support@acme.example for any further queries")
                            .positiveText("OK")
                            .cancelable(true)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                    materialDialog.dismiss();
                                }

                            })
                            .build()
                            .show();
                }
                // Returning false lets ExpandableListView go on with its normal expand and
                // collapse, so tapping group 0 still opens the history list.
                return false;
            }
        });

        // Set the drawer group expand listener
        drawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                                                @Override
                                                public void onGroupExpand(int groupPosition) {

                                                }
                                            }
        );

        // Set the drawer group collapse listener
        drawerList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });


        // Set the drawer child listener
        drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Only the history group has child rows, so in practice this reads a saved
                // Measurement from historyItems.
                Measurement measurement = childrenMap.get(
                        groupTitles.get(groupPosition)).get(childPosition);
                applyMeasurement(measurement.getWidth(), measurement.getHeight(), measurement.getDimensions());
                return false;
            }
        });
    }

    /**
     * Must run after setSupportActionBar, because it configures the support action bar directly.
     */
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);

        drawerToggle = new DrawerToggle(this, drawerLayout,
                findViewById(R.id.top_toolbar),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        // The toggle's open and close callbacks handle the toolbar hiding and menu rebuilds
        // described in DrawerToggle.
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Hides the toolbar and locks the drawer closed
     */
    public void lockDrawer() {
        hideToolbar();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Slides the toolbar back to translation 0 over 300 ms and unlocks the drawer. A forced call
     * starts even while another animation runs; the save flow uses this so the drawer it opens has
     * a toolbar.
     */
    public void showToolbar(boolean forced) {
        if (!toolbarAnimating || forced) {
            Toolbar toolbar = findViewById(R.id.top_toolbar);
            getSupportActionBar().show();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                toolbar.animate()
                        .translationY(0F)
                        .setDuration(300l)
                        .withEndAction(new AnimationEndReset());
                // Below Jelly Bean no animation starts, so the flag stays false and later calls
                // are never blocked.
                toolbarAnimating = true;
            }

            // Unlock the drawer when the bar is showing
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Ignored while any toolbar animation runs. Otherwise it slides the toolbar up by its own
     * height over 300 ms.
     */
    public void hideToolbar() {
        if (!toolbarAnimating) {
            Toolbar toolbar = findViewById(R.id.top_toolbar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                toolbar.animate()
                        .translationY(-1 * toolbar.getHeight())
                        .setDuration(300)
                        .withEndAction(new HideActionBarTask());
                toolbarAnimating = true;
            }

            // The action bar is hidden at once; HideActionBarTask hides it again at the end in
            // case something showed it meanwhile.
            getSupportActionBar().hide();
        }
    }

    public void showToolbarIfHidden() {
        showToolbar(false);
    }

    /**
     * Reads the stored density (0.00 when none is stored) and gives the same value to both ruler
     * views, so switching brightness keeps the scale.
     */
    public void applyDensityPreference() {

        float density = prefs.getFloat(getString(R.string.ruler_prefs_density), 0.00f);
        RulerView rulerViewLowB = findViewById(R.id.main_rulerview_brightness_low);
        RulerView rulerView = findViewById(R.id.main_rulerview);
        rulerView.setDensityPreference(density);
        rulerViewLowB.setDensityPreference(density);
    }

    /**
     * Every touch reaches the gesture detector before any child view. GestureListener returns
     * false from its callbacks, so the detector normally reports the event as unhandled and it
     * goes on to the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Loads the stored units, falling back to a locale default. It updates the field, the enabled
     * state of the fraction items, and both ruler views.
     */
    public void applyUnitsPreference() {
        String country = Locale.getDefault().getCountry();
        String defaultUnits = "cm";
        // For example a US, CA or GB locale defaults to "in-frac", while a locale such as de_DE
        // defaults to "cm".
        if (country.equals("US") || country.equals("CA") || country.equals("GB")) {
            defaultUnits = "in-frac";
        }

        String units = prefs.getString(getString(R.string.ruler_prefs_units), defaultUnits);
        this.units = units;

        // For cm/mm preference we disable the fraction subdivisions
        if ((units.equals("cm") || units.equals("mm")) && menu != null) {
            menu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(false);
            menu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(false);
            menu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(false);
        } else if (units.contains("in") && menu != null) {
            menu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(true);
            menu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(true);
            menu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(true);
        }

        // Both views get the units so the hidden one is already correct if brightness swaps it in.
        RulerView rulerView = findViewById(R.id.main_rulerview);
        RulerView rulerViewLowB = findViewById(R.id.main_rulerview_brightness_low);
        rulerView.setUnits(units);
        rulerViewLowB.setUnits(units);
    }

    /**
     * Shows the ruler view that matches the stored brightness and hides the other. Before
     * swapping, it copies the guide positions from the view being hidden so the measurement stays
     * put.
     */
    public void applyBrightnessPreference() {

        brightness = prefs.getString(getString(R.string.ruler_prefs_brightness), brightness);
        RulerView rulerView = findViewById(R.id.main_rulerview);
        RulerView rulerViewLowB = findViewById(R.id.main_rulerview_brightness_low);
        if (brightness.equals("low")) {

            // Save the position before swapping
            float leftGuideX = rulerView.getLeftGuideX();
            float topGuideY = rulerView.getTopGuideY();
            rulerView.setVisibility(View.GONE);
            rulerViewLowB.setVisibility(View.VISIBLE);
            rulerViewLowB.setLeftGuideX(leftGuideX);
            rulerViewLowB.setTopGuideY(topGuideY);

            if(menu!=null){
            }
        } else {

            // Save the position before swapping
            float leftGuideX = rulerViewLowB.getLeftGuideX();
            float topGuideY = rulerViewLowB.getTopGuideY();
            rulerView.setVisibility(View.VISIBLE);
            rulerViewLowB.setVisibility(View.GONE);
            rulerView.setLeftGuideX(leftGuideX);
            rulerView.setTopGuideY(topGuideY);
            if(menu!=null){
            }

        }
    }

    /**
     * The stored subdivision flags overwrite the fields. The menu toggles later read these fields
     * to decide which value to write next.
     */
    public void applySubdivisionPreferences() {
        subdivisionHalf = prefs.getString(getString(R.string.ruler_prefs_subdivisons_1_2), subdivisionHalf);
        subdivisionQuarter = prefs.getString(getString(R.string.ruler_prefs_subdivisons_1_4), subdivisionQuarter);
        subdivisionEighth = prefs.getString(getString(R.string.ruler_prefs_subdivisons_1_8), subdivisionEighth);
        RulerView rulerViewLowB = findViewById(R.id.main_rulerview_brightness_low);
        RulerView rulerView = findViewById(R.id.main_rulerview);
        rulerView.setFractionVisibility(subdivisionHalf, subdivisionQuarter, subdivisionEighth);
        rulerViewLowB.setFractionVisibility(subdivisionHalf, subdivisionQuarter, subdivisionEighth);
    }

    /**
     * Visibility alone decides which ruler is active; the brightness swap keeps exactly one of the
     * two visible.
     */
    public RulerView getActiveRulerView() {
        RulerView rulerView = findViewById(R.id.main_rulerview);
        RulerView rulerViewLowB = findViewById(R.id.main_rulerview_brightness_low);


        if (rulerView.getVisibility() == View.VISIBLE) {
            return rulerView;
        }

        return rulerViewLowB;

    }

    /**
     * The order of titles fixes the group positions that onGroupClick checks, so reordering here
     * changes which action each row runs.
     */
    public void initMeasurementLists() {
        groupTitles = new ArrayList<String>();
        childrenMap = new HashMap<String, List<Measurement>>();

        groupTitles.add(getString(R.string.history));
        groupTitles.add(getString(R.string.rate));
        groupTitles.add(getString(R.string.share));
        groupTitles.add(getString(R.string.about));

        // Requires measurementStore to exist; onCreate creates it just before this call.
        historyItems = measurementStore.getAll();
        childrenMap.put(groupTitles.get(0), historyItems); // Saved
        childrenMap.put(groupTitles.get(1), placeholderItems);
        childrenMap.put(groupTitles.get(2), placeholderItems);
        childrenMap.put(groupTitles.get(3), placeholderItems);
    }

    /**
     * Same enabling rule as in applyUnitsPreference, driven by the units field. Unlike there, menu
     * is used without a null check.
     */
    public void updateSubdivisionMenuEnabled() {
        // If we are in cm/mm we disable the fraction subdivisions

        if (units.equals("cm") || units.equals("mm")) {
            menu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(false);
            menu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(false);
            menu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(false);
        } else if (units.contains("in")) {
            menu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(true);
            menu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(true);
            menu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(true);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Saves the visible ruler's measured lengths, refreshes the history list and opens the
            // drawer to show it.
            case R.id.main_save_measurement_button:
                // Save this measurement
                DecimalFormat mDecimalFormat = new DecimalFormat("###0.00");
                // "###0.00" keeps two decimals, so 3.14159 becomes "3.14" and 0.5 becomes "0.50".
                String width = mDecimalFormat.format(getActiveRulerView().getMeasuredLengthX());
                String height = mDecimalFormat.format(getActiveRulerView().getMeasuredLengthY());
                String units = getActiveRulerView().getUnits();
                // Both inch modes are stored as "in", so a loaded inch measurement comes back in
                // decimal inches rather than fractions.
                if (units.contains("in"))
                    units = "in";
                boolean saved = measurementStore.save(width, height, units);
                if (saved) {
                    Feedback.show("Measurement saved to history", v, getApplicationContext());
                } else {
                    Feedback.show("Measurement not saved to history", v, getApplicationContext());
                }

                // Refills the shared list in place so the map and adapter see the new rows; the
                // list is rebuilt whether or not the save succeeded.
                historyItems.clear();
                historyItems.addAll(measurementStore.getAll());
                adapter.notifyDataSetChanged();

                // The drawer is normally locked closed while the toolbar is hidden, so it must be
                // unlocked before it can open.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerLayout.openDrawer(Gravity.START);
                showToolbar(true);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_main);
        // The support action bar has to exist before setupDrawer, which configures it.
        setSupportActionBar(findViewById(R.id.top_toolbar));
        setupDrawer();

        // Enable a gesture listener
        gestureDetector = new GestureDetectorCompat(this, new GestureListener());

        // Preferences
        prefs = getSharedPreferences(getString(R.string.ruler_prefs_filename), MODE_PRIVATE);
        prefsListener = new PreferenceChangeListener();
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // Restores guides into both ruler views because which one is visible is only settled
        // later, in onResume's brightness step.
        if(savedInstanceState != null) {
            RulerView rulerView = findViewById(R.id.main_rulerview);
            RulerView rulerViewLowB = findViewById(R.id.main_rulerview_brightness_low);
            rulerView.setLeftGuideX(savedInstanceState.getFloat("leftGuideX"));
            rulerView.setTopGuideY(savedInstanceState.getFloat("topGuideY"));
            rulerViewLowB.setLeftGuideX(savedInstanceState.getFloat("leftGuideX"));
            rulerViewLowB.setTopGuideY(savedInstanceState.getFloat("topGuideY"));
        }

        ImageButton saveButton = findViewById(R.id.main_save_measurement_button);
        saveButton.setOnClickListener(this);

        measurementStore = new MeasurementStore(this);
        initMeasurementLists();

        // Setup drawer
        drawerList = findViewById(R.id.left_drawer);
        // The adapter receives the same list and map objects, so in-place changes to historyItems
        // show after notifyDataSetChanged.
        adapter = new MeasurementAdapter(this, groupTitles, childrenMap);
        drawerList.setAdapter(adapter);
        setupDrawerListeners();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Kept so preference handlers can update items later; it stays null until the first menu
        // inflation.
        this.menu = menu;

        // Label the brightness item with the theme it switches to
        if (brightness.equals("high")) {
            // The brightness item is labelled with the theme it switches to: while brightness is
            // "high" it offers "Dark theme".
            this.menu.findItem(R.id.ruler_action_brightness).setTitle("Dark theme");
        } else {
            this.menu.findItem(R.id.ruler_action_brightness).setTitle("Light theme");
        }

        // Subdivisions
        if(subdivisionHalf.equals("true")) {
            this.menu.findItem(R.id.ruler_menu_subdivision_1_2).setChecked(true);
        } else {
            this.menu.findItem(R.id.ruler_menu_subdivision_1_2).setChecked(false);
        }

        if(subdivisionQuarter.equals("true")) {
            this.menu.findItem(R.id.ruler_menu_subdivision_1_4).setChecked(true);
        } else {
            this.menu.findItem(R.id.ruler_menu_subdivision_1_4).setChecked(false);
        }

        if(subdivisionEighth.equals("true")) {
            this.menu.findItem(R.id.ruler_menu_subdivision_1_8).setChecked(true);
        } else {
            this.menu.findItem(R.id.ruler_menu_subdivision_1_8).setChecked(false);
        }

        // If we are in cm/mm we disable the fraction subdivisions
        if(units.equals("cm") || units.equals("mm")) {
            menu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(false);
            menu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(false);
            menu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(false);
        }
        else if(units.contains("in")) {
            menu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(true);
            menu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(true);
            menu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(true);
        }



        // Units
        if (units.equals("cm")) {
            // Exactly one units item ends up checked; any units value other than the four listed
            // leaves the inflated defaults.
            this.menu.findItem(R.id.ruler_menu_units_in_fractional).setChecked(false);
            this.menu.findItem(R.id.ruler_menu_units_in).setChecked(false);
            this.menu.findItem(R.id.ruler_menu_units_cm).setChecked(true);
            this.menu.findItem(R.id.ruler_menu_units_mm).setChecked(false);
        } else if (units.equals("mm")) {
            this.menu.findItem(R.id.ruler_menu_units_in_fractional).setChecked(false);
            this.menu.findItem(R.id.ruler_menu_units_in).setChecked(false);
            this.menu.findItem(R.id.ruler_menu_units_cm).setChecked(false);
            this.menu.findItem(R.id.ruler_menu_units_mm).setChecked(true);
        } else if (units.equals("in")) {
            this.menu.findItem(R.id.ruler_menu_units_in_fractional).setChecked(false);
            this.menu.findItem(R.id.ruler_menu_units_in).setChecked(true);
            this.menu.findItem(R.id.ruler_menu_units_cm).setChecked(false);
            this.menu.findItem(R.id.ruler_menu_units_mm).setChecked(false);
        } else if (units.equals("in-frac")) {
            this.menu.findItem(R.id.ruler_menu_units_in_fractional).setChecked(true);
            this.menu.findItem(R.id.ruler_menu_units_in).setChecked(false);
            this.menu.findItem(R.id.ruler_menu_units_cm).setChecked(false);
            this.menu.findItem(R.id.ruler_menu_units_mm).setChecked(false);
        }

        return true;
    }

    /**
     * Every branch only edits the menu and writes a preference. The actual ruler change happens
     * when PreferenceChangeListener sees the write.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        else if (item.getItemId() == R.id.ruler_menu_units_cm) {
            menu.findItem(R.id.ruler_menu_units_cm).setChecked(true);
            menu.findItem(R.id.ruler_menu_units_in).setChecked(false);
            menu.findItem(R.id.ruler_menu_units_in_fractional).setChecked(false);
            menu.findItem(R.id.ruler_menu_units_mm).setChecked(false);
            // The unit branches check their own item, uncheck the other three, store the unit
            // string and then hide the toolbar and lock the drawer.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.ruler_prefs_units), "cm");
            editor.apply();
            lockDrawer();
        } else if (item.getItemId() == R.id.ruler_menu_units_in_fractional) {
            menu.findItem(R.id.ruler_menu_units_cm).setChecked(false);
            menu.findItem(R.id.ruler_menu_units_in).setChecked(false);
            menu.findItem(R.id.ruler_menu_units_in_fractional).setChecked(true);
            menu.findItem(R.id.ruler_menu_units_mm).setChecked(false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.ruler_prefs_units), "in-frac");
            editor.apply();
            lockDrawer();
        } else if (item.getItemId() == R.id.ruler_menu_units_in) {
            menu.findItem(R.id.ruler_menu_units_cm).setChecked(false);
            menu.findItem(R.id.ruler_menu_units_in).setChecked(true);
            menu.findItem(R.id.ruler_menu_units_in_fractional).setChecked(false);
            menu.findItem(R.id.ruler_menu_units_mm).setChecked(false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.ruler_prefs_units), "in");
            editor.apply();
            lockDrawer();
        } else if (item.getItemId() == R.id.ruler_menu_units_mm) {
            menu.findItem(R.id.ruler_menu_units_cm).setChecked(false);
            menu.findItem(R.id.ruler_menu_units_in).setChecked(false);
            menu.findItem(R.id.ruler_menu_units_in_fractional).setChecked(false);
            menu.findItem(R.id.ruler_menu_units_mm).setChecked(true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getString(R.string.ruler_prefs_units), "mm");
            editor.apply();
            lockDrawer();
        } else if (item.getItemId() == R.id.ruler_menu_subdivision_1_2) {
            // Writes the opposite of the current field value. The field itself updates when the
            // listener runs applySubdivisionPreferences.
            SharedPreferences.Editor editor = prefs.edit();
            if (subdivisionHalf.equals("true")) {
                editor.putString(getString(R.string.ruler_prefs_subdivisons_1_2), "false");
                editor.apply();
            } else {
                editor.putString(getString(R.string.ruler_prefs_subdivisons_1_2), "true");
                editor.apply();
            }

            item.setChecked(!item.isChecked());
        } else if (item.getItemId() == R.id.ruler_menu_subdivision_1_4) {
            SharedPreferences.Editor editor = prefs.edit();
            if (subdivisionQuarter.equals("true")) {
                editor.putString(getString(R.string.ruler_prefs_subdivisons_1_4), "false");
                editor.apply();
            } else {
                editor.putString(getString(R.string.ruler_prefs_subdivisons_1_4), "true");
                editor.apply();
            }

            item.setChecked(!item.isChecked());
        } else if (item.getItemId() == R.id.ruler_menu_subdivision_1_8) {
            SharedPreferences.Editor editor = prefs.edit();
            if (subdivisionEighth.equals("true")) {
                editor.putString(getString(R.string.ruler_prefs_subdivisons_1_8), "false");
                editor.apply();
            } else {
                editor.putString(getString(R.string.ruler_prefs_subdivisons_1_8), "true");
                editor.apply();
            }

            item.setChecked(!item.isChecked());
        } else if (item.getItemId() == R.id.ruler_action_brightness) {
            // Writes the other brightness and relabels the item at once; a brightness value other
            // than "high" or "low" writes nothing.
            SharedPreferences.Editor editor = prefs.edit();
            if (brightness.equals("high")) {
                editor.putString(getString(R.string.ruler_prefs_brightness), "low");
                if(menu!=null){
                    menu.findItem(R.id.ruler_action_brightness).setTitle("Light theme");
                }
            } else if (brightness.equals("low")) {
                editor.putString(getString(R.string.ruler_prefs_brightness), "high");
                if(menu!=null){
                    menu.findItem(R.id.ruler_action_brightness).setTitle("Dark theme");
                }
            }
            editor.apply();
            lockDrawer();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onCreate's restore lets the drawer indicator match whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    /**
     * Applies every stored preference in turn. Units comes before brightness, and brightness
     * copies guides between the two views.
     */
    @Override
    protected void onResume() {
        lockDrawer();
        applyDensityPreference();
        applyUnitsPreference();
        applyBrightnessPreference();
        applySubdivisionPreferences();
        // Clears a stale fractional check when the stored units changed while the menu already
        // existed.
        if(menu!=null && !units.equals("in-frac")) {
            menu.findItem(R.id.ruler_menu_units_in_fractional).setChecked(false);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Paired with the registration in onCreate; it stops preference writes from calling into a
        // destroyed activity.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onDestroy();
    }

    /**
     * Only the visible ruler's guides are saved, under the keys onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState){
        RulerView rulerView = getActiveRulerView();
        outState.putFloat("leftGuideX", rulerView.getLeftGuideX());
        outState.putFloat("topGuideY", rulerView.getTopGuideY());
        super.onSaveInstanceState(outState);
    }

    /**
     * Touches that no view consumed also go through the detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Waits 300 ms after focus returns before hiding the system bars. Losing focus cancels any
     * pending request so the bars are not hidden behind a dialog or another window.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            scheduleImmersiveMode(300);
        } else {
            // If we lose focus, remove the handled timers/messages
            handler.removeMessages(0);
        }
    }

    /**
     * Routes each changed key to the apply method for that setting; keys it does not know are
     * ignored.
     */
    class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (key.equals(getString(R.string.ruler_prefs_density))) {
                applyDensityPreference();
            } else if (key.equals(getString(R.string.ruler_prefs_units))) {
                applyUnitsPreference();
            } else if (key.equals(getString(R.string.ruler_prefs_brightness))) {
                applyBrightnessPreference();
            } else if (key.equals(getString(R.string.ruler_prefs_subdivisons_1_2))
                    || key.equals(getString(R.string.ruler_prefs_subdivisons_1_4))
                    || key.equals(getString(R.string.ruler_prefs_subdivisons_1_8))) {
                applySubdivisionPreferences();
            }
        }
    }

    /**
     * Only confirmed single taps do anything, so taps that become double taps do not toggle the
     * toolbar.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        /**
         * Toggles the toolbar and drawer lock when the tap lands on the ruler itself. Taps in the
         * bar area, near the save button, or while the drawer is open are left alone.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            ActionBar bar = getSupportActionBar();
            Rect saveButtonRect = new Rect();
            ImageButton saveButton = findViewById(R.id.main_save_measurement_button);
            saveButton.getHitRect(saveButtonRect);
            // Enlarges the save button's hit rect by 10 px left and top, 20 right and 30 bottom:
            // (100,200,148,248) becomes (90,190,168,278).
            saveButtonRect.set(saveButtonRect.left - 10, saveButtonRect.top - 10, saveButtonRect.right + 20, saveButtonRect.bottom + 30);

            // Measured against the bar height, so a tap at y 40 with a 56 px bar counts as a bar
            // tap.
            if (e.getY() <= bar.getHeight()) {
                // Tap on the action bar area, leave it alone
            } else if (saveButtonRect.contains((int) e.getX(), (int) e.getY())) {
                // Let the save button handle the request
            }
            // If the drawer is open, do nothing
            else if (drawerLayout.isDrawerOpen(findViewById(R.id.nav_view))) {
                // Let the drawer handle the request
            } else {
                // Hiding locks the drawer closed and showing unlocks it, so the drawer can only be
                // swiped open while the toolbar is visible.
                if (bar.isShowing()) {
                    hideToolbar();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showToolbarIfHidden();
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }

            return false;
        }
    }

    class DrawerToggle extends ActionBarDrawerToggle {
        DrawerToggle(Activity activity, DrawerLayout drawerLayout,
                     Toolbar toolbar, final int open, int close) {
            super(activity, drawerLayout, toolbar, open, close);
        }

        /**
         * Closing the drawer resets the title and returns to the full-screen ruler with the drawer
         * locked. The menu is then rebuilt from the current fields.
         */
        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            getSupportActionBar().setTitle(R.string.app_name);
            hideToolbar();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            invalidateOptionsMenu(); // Recreate the options menu
        }

        @Override
        public void onDrawerOpened(View v) {
            super.onDrawerOpened(v);
            // Rebuilding the menu on open makes onCreateOptionsMenu reapply the checked and
            // enabled states.
            invalidateOptionsMenu(); // Recreate the options menu
        }
    }

    // Respond to the end of the animation for hiding the ActionBar
    class HideActionBarTask implements Runnable {
        @Override
        public void run() {
            // Runs when the hide animation ends and clears the flag that blocks a new toolbar
            // animation.
            if (getSupportActionBar().isShowing()) {
                getSupportActionBar().hide();
            }

            // The animation has finished
            toolbarAnimating = false;
        }
    }

    // Clears the animating flag once the toolbar has been shown
    class AnimationEndReset implements Runnable {
        @Override
        public void run() {
            // Runs when the show animation ends so that later hide requests are accepted again.
            toolbarAnimating = false;
        }
    }
}
