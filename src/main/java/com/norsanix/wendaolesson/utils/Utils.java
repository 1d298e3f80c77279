package com.norsanix.wendaolesson.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norsanix.wendaolesson.CourseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers shared by the screens: toasts, sizes, device checks, bitmaps, asset files and
 * time or percent text.
 */
public final class Utils {

    /**
     * Format of the times sent to and read from the server, e.g. "2016-05-01 08:30:00".
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String RANDOM_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private Utils() {
    }

    public static void toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts dp to whole pixels, rounded; for example, 220 dp at density 2 gives 440.
     */
    public static int getDip(Resources res, float dip) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                res.getDisplayMetrics()) + 0.5f);
    }

    /**
     * A large or extra-large screen counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when the device has a telephone radio, i.e. can place calls.
     */
    public static boolean isPhoneDevice(Context context) {
        TelephonyManager manager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Client type sent to the server. A null context uses the application context.
     */
    public static int getDeviceType(Context context) {
        if (context == null) {
            context = CourseApplication.getContext();
        }
        return isTablet(context) ? WKConst.CLIENT_TYPE_ANDROID_PAD : WKConst.CLIENT_TYPE_ANDROID_PHONE;
    }

    /**
     * The Wi-Fi MAC address the system reports.
     */
    public static String getDeviceMac(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    /**
     * The app's versionName, or "" if the package cannot be found.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Once the view is laid out, sets its height from its width at width:height; for example,
     * 5:2 and a width of 1000 px give 400 px. The frame that measured the width is skipped.
     */
    public static void setViewAspectRatioByWidth(final View view, final float width,
            final float height) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = Math.round(view.getWidth() * height / width);
                view.setLayoutParams(lp);
                return false;
            }
        });
    }

    /**
     * Once the view is laid out, sets its width from its height at width:height; for example,
     * 3:4 and a height of 400 px give 300 px. The frame that measured the height is skipped.
     */
    public static void setViewAspectRatioByHeight(final View view, final float width,
            final float height) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.width = Math.round(view.getHeight() * width / height);
                view.setLayoutParams(lp);
                return false;
            }
        });
    }

    /**
     * Dims the whole window; 1 is fully opaque.
     */
    public static void backgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void clearScreenOn(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns a new bitmap holding the centre of the source cut to a circle. The source is left
     * as it is, so the caller may recycle it.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int size = Math.min(width, height);
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - width) / 2f, (size - height) / 2f, paint);
        return output;
    }

    /**
     * A black-on-white QR code of the given pixel size for the text, or null if it cannot be
     * encoded.
     */
    public static Bitmap createQRBitmap(String content, int width, int height) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width,
                    height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts the zip asset into outputDirectory, creating folders as needed. Files that already
     * exist are replaced only when isReWrite is true.
     */
    public static void unZip(Context context, String assetName, String outputDirectory,
            boolean isReWrite) throws IOException {
        makeDir(outputDirectory);
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(outputDirectory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (isReWrite || !file.exists()) {
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        int count;
                        while ((count = zip.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the asset into the folder under the same name. A failure is only logged.
     */
    public static void writeFontsToSD(Context context, String assetName, String directory) {
        makeDir(directory);
        byte[] buffer = new byte[8192];
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(new File(directory, assetName))) {
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the folder and any missing parents.
     */
    public static void makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Folder for Glide's disk cache in the workspace.
     */
    public static File getImageCache() {
        return new File(WKConst.WORKSPACE, "imageCache");
    }

    /**
     * A fraction as a percentage rounded to two decimals; for example, 0.85678 gives 85.68.
     */
    public static float transformPercent(float fraction) {
        return Math.round(fraction * 10000) / 100f;
    }

    /**
     * Drops a zero fraction, so 85.0 gives "85" and 85.5 gives "85.5".
     */
    public static String transformFloatToString(float value) {
        if (value == (int) value) {
            return String.valueOf((int) value);
        }
        return String.valueOf(value);
    }

    /**
     * Pads 0 to 9 to two digits; for example, 5 gives "05" and 12 gives "12".
     */
    public static String unitFormat(int value) {
        if (value >= 0 && value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    /**
     * Seconds as hh:mm:ss; for example, 3725 gives "01:02:05". Zero or negative gives "00:00:00".
     */
    public static String secToTimeWithHour(int time) {
        if (time <= 0) {
            return "00:00:00";
        }
        int hour = time / 3600;
        int minute = time % 3600 / 60;
        int second = time % 60;
        return unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
    }

    /**
     * Milliseconds since the epoch as local "yyyy-MM-dd HH:mm:ss".
     */
    public static String transformTime(long millis) {
        return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Parses a local "yyyy-MM-dd HH:mm:ss" time into milliseconds since the epoch. Null or
     * unparsable text gives 0.
     */
    public static long parseTime(String time) {
        if (time == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * True when the text is one or more ASCII digits.
     */
    public static boolean isNumeric(String str) {
        return str.matches("[0-9]+");
    }

    /**
     * Random letters and digits of the given length.
     */
    public static String getRandomString(int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }
}
