/*
 * Keeps the reader's display settings (text color and size, line spacing, typeface, page-turn
 * mode, night mode and background image) in one static instance, mirrored to the private
 * SharedPreferences file "read". init must run first, since every other method dereferences the
 * instance and the preferences object it sets up; calling it again reloads every saved value into
 * the same instance. Setters change the in-memory field and then persist it with apply, so the
 * write lands asynchronously. Night mode overrides the text color and the background bitmap, but
 * the saved day background index is left as it is, so switching back restores it.
 */
package com.talnodex.yuelai.read.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.core.content.res.ResourcesCompat;

import com.talnodex.yuelai.R;
import com.talnodex.yuelai.utils.QUtils;
import com.talnodex.yuelai.utils.ScreenUtils;

public class ReadConfig {

    //保存配置文件的字符串
    private static final String SPACE = "space";
    /**
     * Preference keys under which each setting is stored.
     */
    private static final String TV_SIZE = "tvSize";
    private static final String TV_COLOR = "tvColor";
    private static final String BG_COLOR = "bgColor";
    private static final String NIGHT_LIGHT = "nightLight";
    private static final String PAGE_MODE = "pageMode";
    private static final String BG_BITMAP = "bgBitmap";
    private static final String TV_FACE = "tvFace";
    //白天模式下字体颜色
    private static final int[] arrTvColor = new int[]{R.color.read_font_1, R.color.read_font_2, R.color.read_font_3,
            R.color.read_font_4, R.color.read_font_5,R.color.read_font_6,R.color.read_font_7,R.color.read_font_8,
            R.color.read_font_9,R.color.read_font_10,R.color.read_font_11,R.color.read_font_12,R.color.read_font_13};
    //白天模式下页面背景颜色
    private static final int[] arrBgColor = new int[]{R.color.read_bg_1, R.color.read_bg_2, R.color.read_bg_3,
            R.color.read_bg_4, R.color.read_bg_5};
    //字体大小
    private static final int tvSizeNormal = 20;
    /**
     * Text size bounds in sp, changed in steps of tvSizeCount; starting from the default 20, the
     * size moves through even values between 12 and 48.
     */
    private static final int tvSizeBigger = 48;
    private static final int tvSizeSmaller = 12;
    private static final int tvSizeCount = 2;

    /**
     * Day background drawables, indexed by the value saved under BG_BITMAP, 0 to 12.
     */
    public static final int[] arrBgDrawable = new int[]{R.mipmap.bg_motif_01, R.mipmap.bg_motif_02, R.mipmap.bg_motif_03,
            R.mipmap.bg_motif_04, R.mipmap.bg_motif_05, R.mipmap.bg_motif_06, R.mipmap.bg_motif_07, R.mipmap.bg_motif_08,
            R.mipmap.bg_motif_09, R.mipmap.bg_motif_10, R.mipmap.bg_motif_11, R.mipmap.bg_motif_12, R.mipmap.bg_motif_13};
    private static final int nightBgColor = R.color.read_night_bg;
    private static final int nightBgDrawable = R.mipmap.read_night_bg;
    private static final int nightTvColor = R.color.read_night_tvColor;
    /**
     * Scaled background, built on demand by getBgBitmap and replaced whenever the day or night
     * background is set.
     */
    private Bitmap bgBitmap;
    private int bgColor;
    /**
     * Index into arrTvColor, not a color value.
     */
    private int tvColor;
    private int tvSize;
    private boolean nightLight;
    private int pageMode;
    private String tvFaceName;
    private int space;
    /**
     * Context kept from init for building background bitmaps later.
     */
    private static Context mContext;
    private static ReadConfig readConfig;
    private static SharedPreferences sharedPreferences;

    public static void init(Context context) {
        if (readConfig == null) {
            readConfig = new ReadConfig();
        }
        sharedPreferences = context.getSharedPreferences("read", Context.MODE_PRIVATE);
        // When nothing is saved, fields fall back to index 0, size 20, day mode, page mode 0 and
        // an empty typeface name.
        readConfig.bgColor = sharedPreferences.getInt(BG_COLOR, 0);
        readConfig.tvColor = sharedPreferences.getInt(TV_COLOR, 0);
        readConfig.tvSize = sharedPreferences.getInt(TV_SIZE, tvSizeNormal);
        readConfig.nightLight = sharedPreferences.getBoolean(NIGHT_LIGHT, false);
        readConfig.pageMode = sharedPreferences.getInt(PAGE_MODE, 0);
        readConfig.tvFaceName = sharedPreferences.getString(TV_FACE, "");
        // Default line spacing is 20 dp converted to pixels for this context.
        readConfig.space = sharedPreferences.getInt(SPACE, QUtils.Companion.dip2px(context, 20));
        mContext = context;
    }

    public static void setBgColor(int color) {
        readConfig.bgColor = color;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BG_COLOR, color);
        editor.apply();
    }

    /**
     * Resolves the stored index into a color resource; in night mode the index is ignored.
     */
    public static int getTvColor(Context context) {
        if (readConfig.nightLight) {
            return ResourcesCompat.getColor(context.getResources(), nightTvColor, null);
        } else {
            return ResourcesCompat.getColor(context.getResources(), arrTvColor[readConfig.tvColor], null);
        }
    }

    public static void setTvColor(int color) {
        readConfig.tvColor = color;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(TV_COLOR, color);
        editor.apply();
    }

    /**
     * Refuses once the size reaches 48: from 46 one call gives 48 and returns true, and the next
     * call returns false.
     */
    public static boolean plusTvSize() {
        if (readConfig.tvSize >= tvSizeBigger) {
            return false;
        } else {
            readConfig.tvSize += tvSizeCount;
            setTvSize();
            return true;
        }
    }

    /**
     * Mirror of plusTvSize with a floor of 12.
     */
    public static boolean reduceTvSize() {
        if (readConfig.tvSize <= tvSizeSmaller) {
            return false;
        } else {
            readConfig.tvSize -= tvSizeCount;
            setTvSize();
            return true;
        }
    }

    /**
     * Returns whether the size actually changed.
     */
    public static boolean normalTvSize() {
        if (readConfig.tvSize == tvSizeNormal) {
            return false;
        } else {
            readConfig.tvSize = tvSizeNormal;
            setTvSize();
            return true;
        }
    }

    private static void setTvSize() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(TV_SIZE, readConfig.tvSize);
        editor.apply();
    }

    public static int getTvSize() {
        return readConfig.tvSize;
    }

    public static float getTvSizePx(Context context) {
        // Converts sp to pixels with the display metrics and truncates to a whole pixel before
        // widening back to float; 22 sp at a scale of 1.75 gives 38.5, returned as 38.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) readConfig.tvSize, context.getResources().getDisplayMetrics());
    }

    public static void changeNightLight() {
        // The flipped mode is stored before the bitmap is rebuilt, so getTvColor and getBgBitmap
        // already see it.
        setNightLight(!readConfig.nightLight);
        if (readConfig.nightLight) {
            setBgNight();
        } else {
            setBgBitmap(sharedPreferences.getInt(BG_BITMAP, 0));
        }
    }

    public static boolean getNight() {
        return readConfig.nightLight;
    }

    public static void setNightLight(boolean b) {
        readConfig.nightLight = b;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(NIGHT_LIGHT, readConfig.nightLight);
        editor.apply();
    }

    public static void getBgColor() {

    }

    /**
     * Uses the same index for both text and background color.
     */
    public static void setTheme(int theme) {
        setTvColor(theme);
        setBgColor(theme);
    }

    public static void setBgBitmap(int bgType) {
        // Target size is the ScreenUtils screen width by the display height plus ScreenUtils'
        // getStateHeight value.
        int height = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() +
                ScreenUtils.INSTANCE.getStateHeight();
        //设置页面为背景图
        int bitType = arrBgDrawable[bgType];
        // bgType must be 0 to 12 or the array lookup throws.
        BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(bitType);
        readConfig.bgBitmap = QUtils.Companion.imageScale(drawable, ScreenUtils.INSTANCE.getDmWidth(), height);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(BG_BITMAP, bgType);
        editor.apply();
    }

    /**
     * Unlike setBgBitmap it saves nothing, so the day index under BG_BITMAP is kept for when night
     * mode is turned off.
     */
    public static void setBgNight() {
        int height = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() +
                ScreenUtils.INSTANCE.getStateHeight();
        BitmapDrawable drawable = (BitmapDrawable) mContext.getResources().getDrawable(nightBgDrawable);
        readConfig.bgBitmap = QUtils.Companion.imageScale(drawable, ScreenUtils.INSTANCE.getDmWidth(), height);
    }

    public static Bitmap getBgBitmap() {
        // The bitmap is built lazily on first request: the night background in night mode,
        // otherwise from the saved day index.
        if (readConfig.bgBitmap == null && readConfig.nightLight) {
            ReadConfig.setBgNight();
        } else if (readConfig.bgBitmap == null) {
            ReadConfig.setBgBitmap(sharedPreferences.getInt(BG_BITMAP, 0));
        }
        return readConfig.bgBitmap;
    }

    /**
     * Returns the drawable resource id of the saved background, not the index itself.
     */
    public static int getBgBitmapIndex() {
        int i = sharedPreferences.getInt(BG_BITMAP, 0);
        return arrBgDrawable[i];
    }

    public static int getPageMode() {
        return readConfig.pageMode;
    }

    public static void setPageMode(int pageMode) {
        readConfig.pageMode = pageMode;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PAGE_MODE, pageMode);
        editor.apply();
    }

    /**
     * Values stored by setPageMode.
     */
    public @interface PageMode {
        int PAGE_MODE_SIMULATION = 0;
        int PAGE_MODE_SLIDE = 1;
        int PAGE_MODE_COVER = 2;
        int PAGE_MODE_NONE = 3;
    }

    /**
     * Returns false and writes nothing when the spacing is unchanged.
     */
    public static boolean setSpace(int space){
        if (readConfig.space==space){
            return false;
        }
        readConfig.space=space;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SPACE, readConfig.space);
        editor.apply();
        return true;
    }

    /**
     * Spacing in pixels as saved; by default 20 dp converted at init.
     */
    public static float getLineSpace(){
        return readConfig.space;
    }

    public static String getTypeface(){
        return readConfig.tvFaceName;
    }

    public static void setTypeface(String name){
        readConfig.tvFaceName=name;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TV_FACE, readConfig.tvFaceName);
        editor.apply();
    }
}
