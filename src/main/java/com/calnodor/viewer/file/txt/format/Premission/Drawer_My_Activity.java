/*
 * Home screen activity with a navigation drawer and tiles that open a file list filtered by type,
 * other formats, the language screen, or exit the app, plus a rate-the-app prompt gated by stored
 * counters, elapsed time and connectivity. onCreate applies the saved locale before inflating,
 * notifies the ad manager, then wires views, drawer and clicks in that order, since setupDrawer
 * and setupClicks use the views found by setupViews. Each onResume posts a rating check on
 * mainHandler; the check may defer itself through pendingRatePrompt when the window lacks focus.
 * The dialog's star buttons decide whether only a cooldown timestamp is stored or the in-app
 * review flow runs, which sets the permanent done flag in rate_prefs.
 */
package com.calnodor.viewer.file.txt.format.Premission;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.calnodor.viewer.file.txt.format.R;
import com.calnodor.viewer.file.txt.format.otherFormats.otherFormatScreen;
import com.calnodor.viewer.file.txt.format.yandex.YandexAdManager;

import java.util.Locale;

public class Drawer_My_Activity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Intent extra key read by All_files; this screen sends the values "txt", "rtf" and "doc".
     */
    public static final String EXTRA_FILE_TYPE = "file_type";
    private static final long AD_RELOAD_INTERVAL = 15000L;
    private static final long AD_WAIT_TIMEOUT = 1000L;
    private boolean isClickLocked = false;
    private long lastAdLoadTime = 0L;
    /**
     * Runs the posted rating checks on the UI thread; onDestroy clears its queue so a pending
     * delayed check cannot fire after the activity is gone.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DrawerLayout drawerLayout;

    private RelativeLayout relativee, txt, rtf, docx, otherformats, language, exit;
    private ImageView drawerBtn;

    // ===== Rating prefs keys =====
    private static final String PREF_RATE = "rate_prefs";
    /**
     * Launch count and completed reading sessions are only read here, as thresholds of at least 3
     * launches and 2 sessions.
     */
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_COMPLETED_READING_SESSIONS = "completed_reading_sessions";
    /**
     * Epoch milliseconds of the last "Later" tap or low rating; drives the three-day cooldown, and
     * 0 means no prompt was ever handled.
     */
    private static final String KEY_LAST_RATE_TIME = "last_rate_time";
    /**
     * Once true no prompt is ever shown again; set only by markUserRated.
     */
    private static final String KEY_RATE_SHOWN = "rate_shown";
    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_FIRST_LAUNCH = "first_launch";

    /**
     * The rating dialog now on screen, or null; guards against stacking two dialogs and is cleared
     * by the dismiss listener and onDestroy.
     */
    private AlertDialog activeRateDialog;

    /* ================= RATING SYSTEM ================= */

    private void maybeShowRateDialog() {

        // Gates run in order and the first failing one silently returns, so every condition must
        // hold before the dialog appears.
        android.content.SharedPreferences prefs = getSharedPreferences(PREF_RATE, MODE_PRIVATE);

        int launches = prefs.getInt(KEY_LAUNCH_COUNT, 0);
        int completedSessions = prefs.getInt(KEY_COMPLETED_READING_SESSIONS, 0);
        boolean rateDone = prefs.getBoolean(KEY_RATE_SHOWN, false);
        long lastPrompt = prefs.getLong(KEY_LAST_RATE_TIME, 0);
        long now = System.currentTimeMillis();

        if (rateDone) return;
        if (launches < 3) return;
        if (completedSessions < 2) return;
        // Requires 40 seconds since appOpenTime, which onCreate sets, so a fresh screen is never
        // interrupted at once.
        if ((now - appOpenTime) < 40_000L) return;
        // 259,200,000 ms is 72 hours; with lastPrompt at 0 the difference is huge and this gate
        // passes.
        if (now - lastPrompt < 259_200_000L) return;
        if (!isInternetAvailable()) return;

        // Another window on top (such as a dialog) takes focus; the check is parked in
        // pendingRatePrompt and rerun by onResume.
        if (!hasWindowFocus()) {
            pendingRatePrompt = true;
            return;
        }

        showRateDialog();
    }

    private void showRateDialog() {
        // onResume can post two checks; this early return stops a second dialog opening over the
        // first.
        if (activeRateDialog != null && activeRateDialog.isShowing()) return;

        View view = getLayoutInflater().inflate(
                R.layout.dialog_rate_app,
                null
        );

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(view)
                .setCancelable(true)
                .create();
        // The dialog is kept as the view's tag so the button listeners in setupStarRating can
        // fetch and dismiss it.
        view.setTag(dialog);

        setupStarRating(view);

        dialog.setCanceledOnTouchOutside(true);

        // Checked after building but before show, so a finishing activity never displays the
        // dialog.
        if (isFinishing() || isDestroyed()) return;

        activeRateDialog = dialog;
        dialog.setOnDismissListener(d -> activeRateDialog = null);
        dialog.show();
    }

    private void setupStarRating(View dialogView) {

        // star1 to star5 map to indexes 0 to 4, so a tap on index i means a rating of i + 1.
        ImageView[] stars = new ImageView[5];
        stars[0] = dialogView.findViewById(R.id.star1);
        stars[1] = dialogView.findViewById(R.id.star2);
        stars[2] = dialogView.findViewById(R.id.star3);
        stars[3] = dialogView.findViewById(R.id.star4);
        stars[4] = dialogView.findViewById(R.id.star5);

        // One-element array so the listener lambdas can change the rating; 0 means nothing chosen
        // yet.
        final int[] userRating = {0};

        // initial state
        updateStarsAnimated(stars, 0);

        for (int i = 0; i < stars.length; i++) {

            final int index = i;
            stars[i].setOnClickListener(v -> {
                userRating[0] = index + 1;
                animateStarTap(stars[index]);
                updateStarsAnimated(stars, userRating[0]);
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            });
        }
        // Maps the touch x position to a rating: ceil(x / width * 5) clamped to 1..5. With width
        // 500 and x 230, 230/500*5 = 2.3 rounds up to 3; x at 0 clamps to 1 and x past the right
        // edge clamps to 5. Math.max(1, width) avoids dividing by zero before layout.
        dialogView.findViewById(R.id.starContainer)
                .setOnTouchListener((v, event) -> {

                    float x = event.getX();
                    int width = v.getWidth();
                    int count = stars.length;

                    // calculate star index smoothly
                    int rating = Math.min(
                            count,
                            Math.max(1, (int) Math.ceil((x / Math.max(1, width)) * count))
                    );

                    // Only a change of rating repaints and vibrates, so dragging within one star
                    // does not repeat the feedback.
                    if (rating != userRating[0]) {
                        userRating[0] = rating;
                        updateStarsAnimated(stars, userRating[0]);
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    // Returning true consumes every event, including moves, so a drag across the
                    // row keeps updating the rating.
                    return true;
                });

        dialogView.findViewById(R.id.btnRateNow).setOnClickListener(v -> {

            AlertDialog dialog = (AlertDialog) dialogView.getTag();

            // Without a choice the dialog stays open and nothing is stored.
            if (userRating[0] == 0) {
                Toast.makeText(this, "Please select a rating", Toast.LENGTH_SHORT).show();
                return;
            }

            // Ratings 1 to 3 only restart the three-day cooldown, leaving the done flag false so
            // the prompt can return; 4 or 5 start the store review.
            if (userRating[0] <= 3) {
                Toast.makeText(
                        this,
                        "Thank you for your feedback!",
                        Toast.LENGTH_SHORT
                ).show();
                recordRatePromptHandled();
                dialog.dismiss();
            } else {
                launchInAppReview();
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.btnLater).setOnClickListener(v -> {
           // "Later" stores the current time only, so the prompt can come back once the three-day
           // cooldown ends.
           getSharedPreferences(PREF_RATE, MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_RATE_TIME, System.currentTimeMillis())
                .apply();

            AlertDialog dialog = (AlertDialog) dialogView.getTag();
            dialog.dismiss();
        });
    }

    private void updateStarsAnimated(ImageView[] stars, float rating) {
        int goldColor = Color.parseColor("#FFD700");  // gold
        int grayColor = Color.parseColor("#C0C0C0");  // silver

        // fillRatio is rating minus the star index, clamped to 0..1. For rating 3, stars 0 to 2
        // get 1 (gold) and stars 3 and 4 get 0 (silver); callers pass whole numbers, so no star is
        // blended partway.
        for (int i = 0; i < stars.length; i++) {
            // fraction filled for this star: 0.0 = empty, 1.0 = full
            float fillRatio = Math.min(1f, Math.max(0f, rating - i));

            // Smooth color blend
            int fromColor = grayColor;
            int toColor = goldColor;

            // Interpolate red, green, blue
            int r = (int) (Color.red(fromColor) + (Color.red(toColor) - Color.red(fromColor)) * fillRatio);
            int g = (int) (Color.green(fromColor) + (Color.green(toColor) - Color.green(fromColor)) * fillRatio);
            int b = (int) (Color.blue(fromColor) + (Color.blue(toColor) - Color.blue(fromColor)) * fillRatio);

            // The animation starts from the star's present tint, or silver if it has none yet.
            int currentColor = stars[i].getImageTintList() != null
                    ? stars[i].getImageTintList().getDefaultColor()
                    : grayColor;

            int targetColor = Color.rgb(r, g, b);

            // Stars already at their target colour are not animated again.
            if (currentColor != targetColor) {
                animateStarTint(stars[i], currentColor, targetColor);
            }

            // Always use filled star resource if partially or fully rated
            stars[i].setImageResource(
                    fillRatio > 0f ? R.drawable.ic_star_filled : R.drawable.ic_star_outline
            );
        }
    }
    private void animateStarTint(ImageView star, int fromColor, int toColor) {

        // Over 200 ms each frame blends red, green and blue linearly from the old to the new
        // colour and applies it as an opaque tint.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(200);

        animator.addUpdateListener(animation -> {
            float fraction = (float) animation.getAnimatedValue();

            int r = (int) (Color.red(fromColor) + (Color.red(toColor) - Color.red(fromColor)) * fraction);
            int g = (int) (Color.green(fromColor) + (Color.green(toColor) - Color.green(fromColor)) * fraction);
            int b = (int) (Color.blue(fromColor) + (Color.blue(toColor) - Color.blue(fromColor)) * fraction);

            ColorStateList tint =
                    ColorStateList.valueOf(Color.rgb(r, g, b));

            star.setImageTintList(tint);
        });

        animator.start();
    }
    private void animateStarTap(ImageView star) {
        // Grows the star to 1.3 times its size in 100 ms, then the end action shrinks it back to
        // normal in another 100 ms.
        star.animate()
                .scaleX(1.3f)
                .scaleY(1.3f)
                .setDuration(100)
                .withEndAction(() ->
                        star.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(100)
                )
                .start();
    }

    private void launchInAppReview() {

        // The review request is asynchronous; the listener below runs later, possibly after the
        // activity began finishing.
        ReviewManager manager = ReviewManagerFactory.create(this);

        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            // Skips the flow when the activity is finishing or destroyed, since launching it needs
            // a live activity.
            if (isFinishing() || isDestroyed()) return;

            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                // The done flag is set once the flow completes, whatever the user did in it.
                manager.launchReviewFlow(this, reviewInfo)
                        .addOnCompleteListener(flowResult -> markUserRated());
            } else {
                // Fallback - open Play Store
                openPlayStoreFallback();
                // On a failed request the store page is opened and the user is still marked as
                // rated, so the prompt never repeats.
                markUserRated();
            }
        });
    }

    private void markUserRated() {
        getSharedPreferences(PREF_RATE, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_RATE_SHOWN, true)
                .apply();
    }

    private void recordRatePromptHandled() {
        getSharedPreferences(PREF_RATE, MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_RATE_TIME, System.currentTimeMillis())
                .apply();
    }

    private void openPlayStoreFallback() {

        try {

            // Tries the market: scheme first; if starting it throws, the https store page is
            // tried, and if that also throws only a toast is shown.
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())
            ));

        } catch (Exception e) {

            try {

                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())
                ));

            } catch (Exception ex) {
                Toast.makeText(this, "Play Store is not available", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ===== Lifecycle tracking =====
    private long appOpenTime = 0;
    /**
     * Set when all rating gates passed but the window lacked focus; onResume clears it and reruns
     * the check.
     */
    private boolean pendingRatePrompt = false;

    /* ================= LIFECYCLE ================= */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before super.onCreate and setContentView so the layout is inflated with the
        // saved language.
        applySavedLocale();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_with_navigation);
        Log.e("Drawer", "onCreate");

        // Reset on every onCreate, so the 40-second gate counts from the creation of this
        // activity.
        appOpenTime = System.currentTimeMillis();
        YandexAdManager adManager = YandexAdManager.getInstance();
        // getInstance can return null, so the home-reached call is skipped then, while the static
        // interstitial load always runs.
        if (adManager != null) {
            adManager.onHomeReached(this);
        }
        YandexAdManager.loadInterstitial(this);

        setupViews();
        setupDrawer();
        setupClicks();
        EdgeToEdgeHelper.enable(this, findViewById(android.R.id.content));

    }

    @Override
    protected void onDestroy() {
        // Drops pending rating checks and closes any open dialog before the activity is torn down.
        mainHandler.removeCallbacksAndMessages(null);
        if (activeRateDialog != null) {
            activeRateDialog.dismiss();
            activeRateDialog = null;
        }
        super.onDestroy();
    }

    private void applySavedLocale() {
        // Reads the language code from the "enter" prefs under "lang", falling back to "en", and
        // sets it as the process default locale as well as this activity's resource locale.
        android.content.SharedPreferences prefs = getSharedPreferences("enter", MODE_PRIVATE);
        String lang = prefs.getString("lang", "en");

        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(locale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    private void setupViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        relativee = findViewById(R.id.relativee);
        txt = findViewById(R.id.txt);
        rtf = findViewById(R.id.rtf);
        docx = findViewById(R.id.Docx);
        otherformats = findViewById(R.id.otherformats);
        language = findViewById(R.id.language);
        exit = findViewById(R.id.exit);
        drawerBtn = findViewById(R.id.custom_toolbar);
    }

    private void setupDrawer() {
        // No toolbar is passed; the custom ImageView below opens the drawer instead of a toolbar
        // icon.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, null,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
        // Null tint keeps each menu icon in its own colours.
        navView.setItemIconTintList(null);

        drawerBtn.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
    }

    private void setupClicks() {

        txt.setOnClickListener(v ->
                startActivity(new Intent(this, All_files.class)
                        .putExtra(EXTRA_FILE_TYPE, "txt")));

        rtf.setOnClickListener(v ->
                startActivity(new Intent(this, All_files.class)
                        .putExtra(EXTRA_FILE_TYPE, "rtf")));

        // The DOCX tile sends the type "doc", not "docx".
        docx.setOnClickListener(v ->
                startActivity(new Intent(this, All_files.class)
                        .putExtra(EXTRA_FILE_TYPE, "doc")));

        otherformats.setOnClickListener(v ->
                startActivity(new Intent(this, otherFormatScreen.class)));

        language.setOnClickListener(v ->
                startActivity(new Intent(this, language.class)));

        // finishAffinity closes this activity and the ones below it in the task.
        exit.setOnClickListener(v -> finishAffinity());


    }

    /* ================= INTERNET ================= */

    private boolean isInternetAvailable() {

        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a connectivity service the device counts as offline, so no rating prompt is
        // shown.
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        NetworkCapabilities nc = cm.getNetworkCapabilities(network);

        // Requires both INTERNET and VALIDATED, so a network without confirmed internet access
        // still blocks the prompt; null capabilities give false.
        return nc != null
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /* ================= DRAWER CLICKS ================= */

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.textreader) {
            // Only the text reader item goes through the interstitial helper; the tile on the home
            // screen opens All_files directly.
            YandexAdManager.openWithInterstitial(
                    this,
                    new Intent(this, All_files.class).putExtra(EXTRA_FILE_TYPE, "txt"),
                    null
            );

        } else if (id == R.id.shareapp) {

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.app_name));
            share.putExtra(Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(
                    share,
                    getString(R.string.app_name)
            ));

        } else if (id == R.id.moreapps) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Example+Apps+Studio")));

        } else if (id == R.id.privacypolicy) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://example-apps-studio.example/p/privacy-policy.html")));

        } else if (id == R.id.language) {
            startActivity(new Intent(this, language.class));

        } else if (id == R.id.exit) {
            finishAffinity();
        }

        // Every item closes the drawer, and returning true marks the item as handled.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /* ================= BACK ================= */

    private long backPressedTime = 0;

    @Override
    public void onBackPressed() {

        // An open drawer takes back first. Otherwise a second press within 2000 ms exits: a first
        // press at time t stores t, and a press at t + 1500 exits, while one at t + 2500 shows the
        // toast again and stores the new time. backPressedTime starts at 0, so the first press
        // always shows the toast.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (backPressedTime + 2000 > System.currentTimeMillis()) {
            finishAffinity();
        } else {
            backPressedTime = System.currentTimeMillis();
            Toast.makeText(this,
                    "Press back again to exit",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Drawer", "onResume");
        // A check deferred for lack of focus is rerun straight after resume.
        if (pendingRatePrompt) {
            pendingRatePrompt = false;
            mainHandler.post(this::maybeShowRateDialog);
        }
        // Every resume also schedules a check 700 ms later, giving the window time to gain focus
        // before hasWindowFocus is tested.
        mainHandler.postDelayed(this::maybeShowRateDialog, 700L);
    }
}
