/*
 * Main screen of the app: it hosts the conversion fragment in a view pager, a navigation drawer
 * and toolbar menu that mostly open web pages or other activities, an ad banner, and the settings
 * and rating prompts. Settings are read from the default shared preferences into public fields,
 * and getPreference works out the output folder from them, which the folder helpers then create or
 * empty. Conversions go through execFFmpegBinary, which runs ffmpeg asynchronously and feeds its
 * log lines back to the main thread through the static handler. Those lines drive a single
 * progress dialog built once by initUI, whose buttons set the isDismissed and isCancelled flags
 * that later runs and log updates consult.
 */
package com.brirofen.mediaconverter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.SessionState;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    public static final String EXTRA_FILE_CHOOSER = "";

    public static final int SET_OPTIONS_REQUEST_CODE = 9;

    public static final int FILE_ALBUM_REQUEST_CODE = 3;

    public static final int FILE_CHOOSER_REQUEST_CODE = 4;

    private final static int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    private final static int REQUEST_IMAGE = 2;

    private final static int REQUEST_CHANGE_POSITION = 14;

    private final static int REQUEST_SAF_FFPROBE = 11;

    private final static int REQUEST_SAF_FFMPEG = 12;

    /**
     * Public so the hosted fragment can read and set the conversion paths directly; none of these
     * string fields is read elsewhere in this class.
     */
    public String sourceFile;

    public String sourceFileNoEx;

    public String sourceFileNoDir;

    public String targetFile;

    public String randomName;

    public String ffmpegStr;

    public String parameterStr;

    /**
     * Theme value read before the settings screen opens; onActivityResult compares it with
     * themePref2, read after it closes, to detect a change.
     */
    public String themePref1 = "default";

    public String themePref2 = "default";

    public String settingText1 = "";

    /**
     * Name-suffix mode stored as a string: "0" keeps the name, "2" appends a timestamp, and any
     * other value appends random characters (see createFileName).
     */
    public String settingList1 = "";

    public Boolean settingSwitch = true;

    private AdView mAdView;

    private TextView mTextMessage;

    private Uri inUri;

    private Uri outUri;

    /**
     * Once set by the cancel button, execFFmpegBinary returns at once; both flags are reset only
     * by initUI, which onCreate runs.
     */
    public Boolean isCancelled = false;

    public Boolean isDismissed = false;

    public int currentQueue = 0;

    public FragmentConvert fragmentConvert = null;

    /**
     * Output subfolder under /Download/ on Android 11 and later, derived from settingText1 in
     * getPreference.
     */
    public String subFolder = "Media";

    /**
     * Launch counter persisted as "settings_rating"; the value 100 marks the rating prompt as
     * finished.
     */
    public Integer countBeforeRating = 0;

    /**
     * On Android 11 and later the stored default is the relative "/Download/Media/", which
     * getPreference validates; on older versions it is an absolute path under external storage.
     * commit writes synchronously, so the value is stored before the method returns.
     */
    public void setDefaultFolder() {
        String defaultFolder = Environment.getExternalStorageDirectory().toString() + "/Media/";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            subFolder = "Media";
            defaultFolder = "/Download/Media/";
        }
        settingText1 = defaultFolder;
        //database
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("settings_text",defaultFolder);
        editor.commit();
    }

    /**
     * Loads the four settings into fields, then normalises the output folder: an empty value gets
     * the default, and on Android 11 and later a value must start with "/Download/". Callers run
     * this before using settingText1 or subFolder.
     */
    public void getPreference() {
        //database
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        themePref1 =  sharedPreferences.getString("themePref", "default");
        settingText1 = sharedPreferences.getString("settings_text", "").trim();
        settingList1 = sharedPreferences.getString("settings_list", "0");
        settingSwitch = sharedPreferences.getBoolean("settings_switch", true);

        if ((settingText1 == null) || ("".equals(settingText1))) {
            setDefaultFolder();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A value shorter than 10 characters cannot hold the 10-character "/Download/"
                // prefix, so the default is stored instead of calling substring, which would
                // throw.
                if ((settingText1.length()<10)) {
                    setDefaultFolder();
                } else {
                    // Any other folder is replaced and saved, so a rejected value is not kept for
                    // the next read.
                    if (!settingText1.substring(0,10).equals("/Download/")) {
                        settingText1 = "/Download/Media/";
                        subFolder = "Media";
                        //database
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("settings_text",settingText1);
                        editor.commit();
                        // startConversion calls this off the main thread, where no Toast can be made.
                        addUIAction(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(MainActivity.this, "Output folder must be /Download/<enter your sub folder name>/.", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    } else {
                        // The subfolder is the rest after removing "/Download/" and then every
                        // slash; "/Download/Music/" gives "Music", and "/Download/a/b/" gives
                        // "ab".
                        String newText = settingText1.replace("/Download/", "");
                        newText = newText.replace("/", "");
                        subFolder = newText;
                    }
                }
            }
        }
    }

    /**
     * Example with base name "clip": mode "0" gives "clip", mode "2" gives "clip_" plus ten
     * timestamp digits, and mode "1" gives "clip_" plus ten random characters such as
     * "clip_4k8x2mq7ab".
     */
    public String createFileName(String fName) {
        if (settingList1.equals("0")) return fName;
        else if (settingList1.equals("2")) return fName + "_" + createDatetimeStr();
        else return fName + "_" + createRandom(false, 10);
    }

    /* datetime*/

    public static String createDatetimeStr() {
        // Ten digits: month, day, hour, minute and second, two digits each, with no year and no
        // separators, using the device's current time zone.
        final String FORMAT = "MMddHHmmss";
        final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        return sdf.format(new Date());
    }

    /**
     * Builds a string of _length characters drawn uniformly from the seed set, repeating the whole
     * draw until it holds at least two digits. _length must be at least 2, since a shorter string
     * can never pass the exit test. The letter set omits l and o, giving 34 symbols in all.
     */
    public static String createRandom(boolean _isNumberOnly, int _length) {
        String loopStr = "";
        String seedStr;
        int numCount = 0;
        char getStr;

        do {
            numCount = 0;
            seedStr = "";
            if (_isNumberOnly) seedStr = "1234567890";
            else seedStr = "1234567890abcdefghijkmnpqrstuvwxyz";
            loopStr = "";
            int seedCount = seedStr.length();
            for (int i = 0; i < _length; i++) {
                // Math.random is below 1, so value ranges over 0 to seedCount - 1 and charAt stays
                // in bounds.
                int value = (int) Math.floor(Math.random() * seedCount);
                getStr = seedStr.charAt(value);
                if ('0' <= getStr && getStr <= '9') numCount++;
                loopStr = loopStr + seedStr.charAt(value);
            }
        } while (numCount <= 1);

        return loopStr;
    }

    /**
     * Any exception while checking, for example from a null path in the File constructor, is
     * reported as the file not existing.
     */
    public boolean isFileExists(String filePath) {
        try {
            if (!new File(filePath).exists()) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the path already exists in any form, file or directory, or was just
     * created. mkdir makes one level only, so if the parent is missing it returns false.
     */
    boolean isFolderExists(String _filePath) {
        File file = new File(_filePath);
        if (!(file.exists())) {
            if (file.mkdir()) return true;
            return false;
        } else return true;
    }

    /**
     * Overrides the Context method, so on this activity deleteFile takes a full path rather than a
     * private file name. Only an existing regular file is deleted; a directory or missing path
     * gives false.
     */
    @Override
    public boolean deleteFile(String _filePath) {
        File file = new File(_filePath);
        if (file.isFile()) {
            if (file.exists()) return file.delete();
        }
        return false;
    }

    /**
     * Deletes every file below the directory, recursing into subfolders, but leaves the directory
     * itself and all its subdirectories in place. Returns false if the path is not a directory or
     * cannot be listed; an empty directory gives true.
     */
    public boolean deleteDirectory(String _filePath) {
        File file = new File(_filePath);
        boolean saveStatus = true;

        if (!file.exists() || !file.isDirectory()) return false;

        File[] childFiles = file.listFiles();
        if (childFiles == null) return false;

        for (int i = 0; i < childFiles.length; i++) {
            // The deletion call comes before && saveStatus so it still runs after an earlier
            // failure; the result records whether any deletion failed.
            if (childFiles[i].isFile()) saveStatus = deleteFile(childFiles[i].getAbsolutePath()) && saveStatus;
            else saveStatus = deleteDirectory(childFiles[i].getAbsolutePath()) && saveStatus;
        }

        if (!saveStatus) return false;
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode is set before super.onCreate so the delegate applies it while creating
        // this activity; "default" leaves the mode unchanged, and versions below Android 10 skip
        // this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            themePref1 = sharedPreferences.getString("themePref", "default");

            if (themePref1.equals("light")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (themePref1.equals("dark")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle drives the hamburger icon, and the extra listener hides the ad banner while
        // the drawer is open and shows it again on close.
        drawer.setDrawerListener(toggle);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                try {
                    hideBanner();
                } catch (Exception e) {
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                try {
                    showBanner();
                } catch (Exception e) {
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Builds the progress dialog and resets the cancel flags before any conversion can start.
        initUI();

        viewPager = findViewById(R.id.viewpager);

        //when the page is changed in ViewPager.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                if (prevMenuItem != null) prevMenuItem.setChecked(false);
            }
            @Override public void onPageScrolled(int arg0, float arg1, int arg2) { }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // The fragment must exist before setupViewPager, which adds it to the adapter.
        fragmentConvert = FragmentConvert.newInstance("convert");

        setupViewPager(viewPager);

        //permission storage for sdk 29 and below
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                int writePermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int readPermissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

                if (writePermissionStatus != PackageManager.PERMISSION_GRANTED || readPermissionStatus != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            } catch (Exception e) {}
        }

        // Each launch adds one until the stored count reaches 12; first launch reads 0 and stores
        // 1, the twelfth stores 12, and the thirteenth reads 12 and shows the prompt. Any value
        // from 100 up matches neither branch, so nothing more happens.
        countBeforeRating = PreferenceManager.getDefaultSharedPreferences(this).getInt("settings_rating",0);
        if (countBeforeRating < 12) {
            countBeforeRating++;
            //database
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("settings_rating", countBeforeRating);
            editor.commit();
        } else if ((countBeforeRating >= 12) && (countBeforeRating < 100)) {
            cancelRating(); //so the rating prompt is shown only once
            ask4Rating();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only when it is closed does the activity handle
        // back as usual.
        DrawerLayout drawer =findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Menu actions are ignored while the activity is finishing, falling through to the default
        // handling.
        if (!isFinishing()) {
            if (id == R.id.menu_settings) {
                // Reads the current theme into themePref1 before settings open, so
                // onActivityResult can tell whether the user changed it.
                getPreference();
                startActivityForResult(new Intent(this, SettingsActivity.class), SET_OPTIONS_REQUEST_CODE);
                return true;
            }
            if (id == R.id.menu_rateApp) {
                newRateApp();
                return true;
            }
            if (id == R.id.menu_outputFiles) {
                startActivity(new Intent(this, OutputFileActivity.class));
                return true;
            }
            if (id == R.id.menu_convertOnline) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.converter-site.example"));
                // Failure to open the page is ignored, so a device without a browser simply does
                // nothing.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException | SecurityException exp2) {
                }
                return true;
            }
            if (id == R.id.menu_aboutApp) {
                new MaterialDialog.Builder(this)
                    .iconRes(R.mipmap.ic_launcher)
                    .limitIconToDefaultSize()
                    .title(R.string.about)
                    .positiveText(R.string.dismiss)
                    .content(R.string.about_body, true)
                    .contentLineSpacing(1.6f)
                    .show();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Either button stores the rating sentinel first, so the automatic prompt in onCreate never
     * appears afterwards.
     */
    public void newRateApp() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle("Rate App");
        alertDialogBuilder.setMessage("Please send us bug reports if you give it 1 star. Your feedback will help us to improve this app. Thank you!");
        alertDialogBuilder.setPositiveButton("2-5 stars", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface arg0, int arg1) {
                cancelRating();

                ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                // The in-app review flow is tried first; if the request fails, the Play Store
                // listing opens instead.
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);

                        // The thank-you toast shows whenever the flow completes, since task2 is
                        // not checked and the code cannot tell whether a rating was given.
                        flow.addOnCompleteListener(task2 -> {
                            Toast.makeText(MainActivity.this, "Thank you for your rating!", Toast.LENGTH_LONG).show();
                        });
                    } else {
                        launchMarket();
                    }
                });

            }
        });
        alertDialogBuilder.setNeutralButton("1 star", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                cancelRating();
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.review-site.example/review.php?app=MEDIA-CONVERTER"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException exp2) {
                }
            }
        });

        alertDialogBuilder.show();
    }

    private void launchMarket() {
        // The market scheme opens the store listing for this package; without an app that handles
        // it, a toast is shown.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Each web item opens its page in a browser and swallows the failure if none can handle
        // it; afterwards the drawer closes for every item.
        if (!isFinishing()) {
            if (id == R.id.nav_convert_audio) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.converter-site.example/audio/"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException | SecurityException exp2) {
                }
            } else if (id == R.id.nav_convert_video) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.converter-site.example/video/"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException | SecurityException exp2) {
                }
            } else if (id == R.id.nav_convert_image) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.converter-site.example/image/"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException | SecurityException exp2) {
                }
            } else if (id == R.id.nav_rateapp) {
                newRateApp();
            } else if (id == R.id.nav_moreapps) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.converter-site.example/app/"));
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException | SecurityException exp2) {
                }
            } else if (id == R.id.nav_listfolder) {
                startActivity(new Intent(this, OutputFileActivity.class));
            } else if (id == R.id.nav_emptyfolder) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                alertDialogBuilder.setTitle("Empty Output Folder");
                alertDialogBuilder.setMessage("Are you sure you want to delete all files in output folder?");
                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // getPreference runs first so subFolder or settingText1 reflects the saved
                        // setting. Only files are deleted; subfolders in the output folder remain.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            getPreference();
                            // Absolute path built from external storage, "/Download/" and the
                            // validated subfolder, for example ending in "/Download/Media/".
                            String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/" + subFolder + "/";
                            deleteDirectory(rootDir);
                        } else {
                            getPreference();
                            // Creating the folder first means a missing folder ends up as an empty
                            // one rather than failing the delete.
                            isFolderExists(settingText1);
                            deleteDirectory(settingText1);
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {}
                });
                alertDialogBuilder.show();
            }

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }

        // Returning true marks the selected item as handled.
        return true;
    }

    /**
     * Shown once from onCreate after the launch counter reaches 12; the Rate button runs the same
     * review flow as newRateApp, falling back to the store page. Any exception while building or
     * showing the dialog is swallowed.
     */
    public void ask4Rating() {
        try {
            new MaterialDialog.Builder(this)
                .iconRes(R.drawable.baseline_star_border_24)
                .title("Rate App")
                .content("If you enjoy using this app, would you mind taking a moment to rate it 5 stars? Thank you for your support!")
                .positiveText("Rate")
                .neutralText("Dismiss")
                .checkBoxPrompt("Never show this message again", true, null)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        ReviewManager manager = ReviewManagerFactory.create(MainActivity.this);
                        Task<ReviewInfo> request = manager.requestReviewFlow();
                        request.addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                ReviewInfo reviewInfo = task.getResult();
                                Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);

                                flow.addOnCompleteListener(task2 -> {
                                    Toast.makeText(MainActivity.this, "Thank you for your rating!", Toast.LENGTH_LONG).show();
                                });
                            } else {
                                launchMarket();
                            }
                        });
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .show();
        } catch (Exception e) {}
    }

    /**
     * Stores 100, a value outside both ranges that onCreate checks, which turns the automatic
     * prompt off for good.
     */
    private void cancelRating() {
        //database
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("settings_rating", 100);
        editor.commit();
    }

    //viewpager
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(fragmentConvert);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOffscreenPageLimit(1);
    }
    MenuItem prevMenuItem;
    ViewPager viewPager;

    ///progress
    private MaterialDialog progressDialog;
    /**
     * Bound to the main looper, so posts from ffmpeg callback threads run on the UI thread.
     */
    protected final static Handler handler = new Handler(Looper.getMainLooper());
    private Statistics statistics;
    private Log log;

    /**
     * The dialog is built once and reused for every run. It cannot be cancelled by back or
     * touching outside, and autoDismiss is off, so each button dismisses it explicitly.
     */
    private void initUI() {
        isDismissed = false;
        isCancelled = false;

        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_dialog)
                .content(R.string.please_wait)
                .progress(true, 0).autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.agree)
                .negativeText(R.string.disagree)
                .stackingBehavior(StackingBehavior.ADAPTIVE)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The positive button hides the dialog while the run goes on; isDismissed
                        // stops updateProgressDialog from showing it again.
                        isDismissed = true;
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The negative button stops further runs: isCancelled blocks
                        // execFFmpegBinary, the queue position resets to 0, and FFmpegKit.cancel
                        // with no argument cancels all running sessions.
                        isCancelled = true;
                        currentQueue = 0;
                        isDismissed = true;
                        dialog.dismiss();

                        FFmpegKit.cancel();
                        Toast toast = Toast.makeText(MainActivity.this, "Conversion cancelled.", Toast.LENGTH_LONG);
                        toast.show();
                    }
                }).build();
    }

    /**
     * Prefixes "-y" to the arguments and starts ffmpeg asynchronously; the call returns before the
     * run ends. Example: {"-i", "in.mp4", "out.mp3"} becomes {"-y", "-i", "in.mp4", "out.mp3"}.
     * Returns at once if a cancel was made, and swallows any exception while starting.
     */
    public void execFFmpegBinary(final String[] command) {
        try {
            if (isCancelled) return;
            String[] arguments = new String[command.length + 1];
            arguments[0] = "-y";
            System.arraycopy(command, 0, arguments, 1, command.length);

            // "-y" makes ffmpeg overwrite an existing output file instead of waiting for a prompt.
            // The arguments are handed on as a list, so an argument that contains a space stays whole.
            FFmpegKit.executeWithArgumentsAsync(arguments, new FFmpegSessionCompleteCallback() {
                @Override
                public void apply(FFmpegSession session) {
                    SessionState state = session.getState();
                    ReturnCode returnCode = session.getReturnCode();
                    // The dialog is closed at the end of each run, whatever the outcome, because
                    // log-based closing may not have matched.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception  e) {
                        }
                    }
                    // A cancel from the dialog ends with a cancel code, so only true failures
                    // report the state, code and stack trace.
                    if (!ReturnCode.isSuccess(session.getReturnCode()) && !ReturnCode.isCancel(session.getReturnCode())) {
                        // This callback runs off the main thread, where no Toast can be made.
                        addUIAction(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(MainActivity.this,  String.format("Conversion failed. State %s and code %s: %s.", state, returnCode, session.getFailStackTrace()), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                }
            }, new LogCallback() {
                @Override
                public void apply(final Log newLog) {
                    // Each log line is stored and handled on the main thread so the dialog is
                    // changed only there, in the order the lines arrive.
                    addUIAction(new Runnable() {
                        @Override
                        public void run() {
                            log = newLog;
                            updateProgressDialog();
                        }
                    });
                }
            }, new StatisticsCallback() {
                @Override
                public void apply(final Statistics newStatistics) {
                }
            });

        } catch (Exception e) {
        }
    }

    //tell the user about a theme change made in the settings page
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only the settings screen's result is handled; themePref1 was read just before it opened.
        if (requestCode == SET_OPTIONS_REQUEST_CODE) {
            //database
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            themePref2 = sharedPreferences.getString("themePref", "default");
            if (!themePref1.equals(themePref2)) {
                // On Android 10 and later the new night mode is applied in onCreate on the next
                // start; earlier versions ignore light or dark entirely.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Toast.makeText(MainActivity.this, "New theme will take effect when the app is restarted.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, "Dark theme requires Android 10 and later versions.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows the dialog on the first non-empty log line unless it was dismissed or cancelled, puts
     * the latest line in its content, then closes it on lines that match end-of-run or error text.
     */
    private void updateProgressDialog() {
        if ((log != null) && (log.getMessage() != null) && !log.getMessage().equals("")) {
            if (progressDialog != null) {
                if ((!progressDialog.isShowing()) && (!isDismissed) && (!isCancelled)) {
                    try {
                        progressDialog.show();
                    } catch (Exception e) {
                    }
                }
            }

            if (progressDialog != null) progressDialog.setContent(log.getMessage());

            //close the dialog on end-of-run or error messages
            if (log.getMessage().contains("muxing overhead: unknown")
                    || log.getMessage().contains("muxing overhead:unknown")
                    || log.getMessage().contains("Invalid argument")
                    || log.getMessage().contains("Invalid data")
                    || log.getMessage().contains("aac @ ")
                    || log.getMessage().contains("Bad file descriptor")
                    || log.getMessage().trim().equals("")
                    || log.getMessage().contains("[q]")
            ) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Safe to call from any thread; the runnable runs later on the main thread, after the caller
     * returns.
     */
    public static void addUIAction(Runnable r) {
        handler.post(r);
    }

    /**
     * Called from the drawer listener; an exception, such as mAdView not yet set, is ignored.
     */
    public void showBanner() {
        try {
            mAdView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }
    public void hideBanner() {
        try {
            mAdView.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }
}
