/*
 * Static helpers used across the app: shaping bitmaps into circles or centred overlays, English
 * ordinal suffixes, default absence and pay-rule lists built for a job stamp, runtime permission
 * checks and requests, hiding the soft keyboard, converting between long arrays and lists, and
 * toast and error logging gated by a debug flag. No method keeps state of its own. The only shared
 * setting is DEBUG_MODE, which both showToast and logError read, so while it is false neither of
 * them produces any output.
 */
package com.jalvifen.simpletime.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.AbsentDay;
import com.jalvifen.simpletime.dal.model.PayRule;
import com.jalvifen.simpletime.model.Stamp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Read by showToast and logError; while false, every call to them does nothing, including the
     * exception messages the broadcast receivers pass in.
     */
    public static final Boolean DEBUG_MODE = false;

    /**
     * requestPermission and hasPermission each map these values to manifest permissions.
     */
    public enum PermissionType {
        GPS, READ_WRITE
    }

    public enum MemberType {
        MEMBER, ROLE, GROUP
    }

    public enum Screen {
        ABOUT, ACTIVE_JOBS, ADJUSTMENTS, ADD_ADJUSTMENT, ADD_ADJUSTMENT_REQUEST, ADJUSTMENTS_DAY_REQUESTS, ADD_EMPLOYEE, ADD_NEW_JOB, NEW_JOB_SETTINGS,
        ALERT_DIALOG, CLOSE_JOBS, COLOR_PICKER, DATE_RANGE, EDIT_PAY, EDIT_PERIOD, EDIT_OVERTIME, EDIT_REMAINDER, EDIT_SALARY, EDIT_ABSENT_DAYS, GROUPS,
        MANAGE_GROUP, ROLES, ADD_ABSENT_DAY, FILTER_EMPLOYEES, SELECT_EMPLOYEE, SELECT_ABSENT_DAY, SELECT_GROUP, SELECT_ROLE, SELECT_PERMISSION, EDIT_TRACK,
        EMPLOYEE_PROFILE, EMPLOYEE_GENERAL_SETTINGS, EDIT_EMPLOYEE_ROLE, JOB_SETTINGS, LOGIN, MANAGEMENT, NOTIFICATION_INFO, ADJUSTMENT_REQUEST_INFO, PROFILE,
        SCHEDULE_TRACKS, SEARCH_LIST, SETTINGS, DAY_INCOME_DETAILS, TIMEZONE_LIST, TRACKS, TIME_TRACKER_INFO, TEST
    }

    public CommonUtils() {
    }

    /**
     * Draws an anti-aliased circle of radius width/2 at the centre, then draws the source with
     * SRC_IN, so only pixels inside the circle keep the source and the rest stay transparent. For
     * a 200x100 bitmap the radius is 100 at (100, 50), so the circle is cut off at the top and
     * bottom edges.
     */
    public static Bitmap circleCrop(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Clears the new canvas to fully transparent before the circle is drawn as the mask.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f,
                bitmap.getWidth() / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Returns a new bitmap with bmp1's size and config and bmp2 drawn centred on it. For a 100x100
     * base and a 40x20 overlay, the overlay's top-left lands at (30, 40). A larger overlay gets
     * negative offsets and is cropped by the canvas.
     */
    public static Bitmap overlayBitmap(Bitmap bmp1, Bitmap bmp2) {
        int bmp1Width = bmp1.getWidth();
        int bmp1Height = bmp1.getHeight();
        int bmp2Width = bmp2.getWidth();
        int bmp2Height = bmp2.getHeight();

        Bitmap bmOverlay = Bitmap.createBitmap(bmp1Width, bmp1Height, bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, (float) (bmp1Width * 0.5 - bmp2Width * 0.5), (float) (bmp1Height * 0.5 - bmp2Height * 0.5), null);
        return bmOverlay;
    }

    /**
     * Only English gets a suffix, and only the exact values 1, 2 and 3 get st, nd and rd, so 21
     * returns "th". Every other language returns an empty string.
     */
    public static String ordinalSuffix(int value) {
        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("en")) {
            return value == 1 ? "st" : value == 2 ? "nd" : value == 3 ? "rd" : "th";
        }

        return "";

    }

    /**
     * Builds four absence types with IDs 1 to 4 for the stamp, all opaque red. The numeric
     * argument is 540 (9 * 60) for both full paid days, 270 (4.5 * 60) for the partial sick day
     * and 0 for the unpaid day.
     */
    public static ArrayList<AbsentDay> createDefaultAbsences(Context context, Stamp stamp) {
        int color = Color.argb(0xff, 0xff, 0, 0);
        ArrayList<AbsentDay> absentDays = new ArrayList<>();
        absentDays.add(new AbsentDay(1, stamp.getId(), stamp.isLocal(), context.getString(R.string.paid_day_off), 9 * 60, color));
        absentDays.add(new AbsentDay(2, stamp.getId(), stamp.isLocal(), context.getString(R.string.paid_sick_day), 9 * 60, color));
        absentDays.add(new AbsentDay(3, stamp.getId(), stamp.isLocal(), context.getString(R.string.partial_paid_sick_day), (int) (4.5 * 60), color));
        absentDays.add(new AbsentDay(4, stamp.getId(), stamp.isLocal(), context.getString(R.string.unpaid_day_off), 0, color));
        return absentDays;
    }

    /**
     * Boxes each value in order. A null array throws inside the try, so the caller gets an empty
     * list and the message goes to logError.
     */
    public static List<Long> toLongList(long[] longArray) {
        List<Long> longList = new ArrayList<>();
        try {
            for (long value : longArray) {
                longList.add(value);
            }
        } catch (Exception e) {
            logError("convertToLongList " + e.getMessage());
        }

        return longList;
    }

    /**
     * Takes the window token from the focused view. With no focus it creates a new View, so there
     * is still an object to read a token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The request code is 3 for GPS and 2 for READ_WRITE, so the activity's permission-result
     * callback can tell the two apart. READ_WRITE asks for both storage permissions in one
     * request.
     */
    public static void requestPermission(Activity activity, PermissionType type) {

        String[] permissions;
        int requestCode = 0x2;
        switch (type) {
            case GPS:
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                requestCode = 0x3;
                break;
            case READ_WRITE:
                permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            default:
                return;
        }

        ActivityCompat.requestPermissions(activity,permissions, requestCode);

    }

    public static void showToast(Context context, String text) {
        if (DEBUG_MODE) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void logError(String text) {
        if (DEBUG_MODE) {
            Log.e("SimpleTime", text);
        }
    }

    /**
     * The context is ignored; the call delegates to the one-argument form.
     */
    public static void logError(Context context, String text) {
        logError(text);
    }

    /**
     * READ_WRITE is checked against READ_EXTERNAL_STORAGE only.
     */
    public static boolean hasPermission(Context context, PermissionType type) {
        String permission;
        switch (type) {
            case GPS:
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case READ_WRITE:
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            default:
                return false;

        }

        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Unboxes in list order; a null element throws NullPointerException on unboxing.
     */
    public static long[] toPrimitiveLongArray(ArrayList<Long> longs) {
        long[] ret = new long[longs.size()];

        for (int i = 0; i < longs.size(); i++) {
            ret[i] = longs.get(i);
        }
        return ret;
    }

    /**
     * Returns a single rule with ID 1, named from the custom string resource: CUSTOM type, FLAT
     * plan, DAILY period, with a 0.0f value.
     */
    public static ArrayList<PayRule> createDefaultPayRules(Context context, Stamp stamp) {
        ArrayList<PayRule> defaultRules = new ArrayList<>();
        defaultRules.add(new PayRule(1, stamp.getId(),
                true, context.getString(R.string.custom),
                PayRule.PayType.CUSTOM, PayRule.PayPlan.FLAT,
                PayRule.PayPeriod.DAILY, true, 0.0f, true, ""));
        return defaultRules;
    }

    /**
     * matches() must cover the whole path, and the test is case-sensitive. "a.xls" matches, but
     * "a.xlsx" and "A.XLS" do not.
     */
    public static boolean isXlsFile(String path) {

        Pattern pattern = Pattern.compile(".*\\.xls$");
        Matcher matcher = pattern.matcher(path);
        return matcher.matches();
    }
}
