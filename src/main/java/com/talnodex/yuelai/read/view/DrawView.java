/*
 * Paginates chapter text into screen lines and paints reader pages into the two bitmaps held by a
 * BookPageWidget: the current page and the one being turned to. openBook paginates one chapter
 * into mapPage and asks the "read" handler for its neighbours; nextPage/prePage then move through
 * the cached Page objects, crossing chapters once a neighbour is cached. Each paint draws the
 * background, the text lines or an ad page, then the status bar with battery, time, page number
 * and chapter name. initData must run before any drawing, since it fixes every margin, paint and
 * the line count that calculate uses.
 */
package com.talnodex.yuelai.read.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.talnodex.yuelai.R;
import com.talnodex.yuelai.bean.Chapter;
import com.talnodex.yuelai.read.bean.Page;
import com.talnodex.yuelai.read.bean.ReadConfig;
import com.talnodex.yuelai.utils.FontUtils;
import com.talnodex.yuelai.utils.Logger;
import com.talnodex.yuelai.utils.QUtils;
import com.talnodex.yuelai.utils.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DrawView {
    private static final String TAG = "DrawView";
    /**
     * Static, so it is shared by every instance; initState sets LOADING and openBook sets FINISH.
     */
    private static int drawState;
    private Paint mPaint;
    private Paint chapterPaint;
    private Paint mBatteryPaint;
    private Paint waitPaint;
    private Paint mLinePaint;
    private float lineSpace;
    private int mBatteryFontSize;
    private float mBorderWidth;
    //记录是下一页还是上一页
    public int nextOrPre = 1;
    private float statusMarginBottom;
    private float marginBottom;
    private Bitmap bgBitmap;
    public Bitmap advBitmap;
    public List<Chapter> mChapter;
    public View adView;
    public List<String> readText;
    private float mWidth;
    private float mHeight;
    private float marginWidth;
    private float marginHeight;
    private float bookWidth, bookHeight;
    private int level;//电量
    private SimpleDateFormat sdf;
    private String date;
    private int mLineCount;//每页总行数
    private BookPageWidget bookPageWidget;
    private Activity activity;
    private int position;
    //记录当前章节信息
    private Map<Integer, Page> mapPage = new HashMap<>();
    //记录电池区域
    private RectF rect1 =new RectF(), rect2 =new RectF();
    private Rect advRect;
    /**
     * -1 until openBook runs; hasLast and lastPage treat -1 as nothing to go back to.
     */
    private int lastPosition = -1;
    //当前页数
    private int pageIndex = 0;
    //判断是否显示广告标志
    private boolean showAdState = true;
    //开始画线的位置
    private int readStartSite = 0;
    //结束画线的位置,用户判断是否显示语音朗读
    private int readEndSite = 0;


    /**
     * FINISH paints no overlay text in drawState; LOADING and FAIL paint a centred message.
     */
    public @interface DrawState {
        int FAIL = 3;
        int FINISH = 2;
        int LOADING = 1;
    }

    public DrawView(Activity activity, int actionbarHeight) {
        this.activity = activity;
        initData(false, actionbarHeight);
        // Needs bookWidth, so it must follow initData.
        advRect = new Rect(0, 0, (int) bookWidth, 300);
    }

    public void setPageWidget(BookPageWidget bookPageWidget) {
        this.bookPageWidget = bookPageWidget;
    }

    public static int getDrawState() {
        return drawState;
    }

    public int getPageNum() {
        return pageIndex;

    }

    public void setShowAdState(boolean state) {
        showAdState = state;
    }

    /**
     * 打开小说
     */
    public void openBook(List<Chapter> chapterList, int position, boolean isMoreChapter) {
        // position must be a valid index of chapterList and setPageWidget must already have been
        // called, or the get and drawContent calls fail.
        mChapter = chapterList;
        lastPosition = position;
        mapPage.clear();
        drawState = DrawState.FINISH;
        this.position = position;
        mapPage.put(position, calculate(chapterList.get(position).getText(), chapterList.get(position).getName()));
        System.out.println("当前章节信息" + mapPage);
        // true paints the chapter's first lines, false its last lines, onto both bitmaps so either
        // side of a turn shows the same page.
        if (isMoreChapter) {
            drawContent(bookPageWidget.getCurPage(), mapPage.get(position).getFirstLines(), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());
            drawContent(bookPageWidget.getNextPage(), mapPage.get(position).getFirstLines(), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());
        } else {
            drawContent(bookPageWidget.getCurPage(), mapPage.get(position).getEndLines(), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());
            drawContent(bookPageWidget.getNextPage(), mapPage.get(position).getEndLines(), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());

        }
        getChapterMessage(position - 1);
        getChapterMessage(position + 1);
    }

    /**
     * 获取章节信息
     * @param position
     */
    private void getChapterMessage(int position) {
        // Out-of-range indices are dropped, so openBook at the first or last chapter asks for only
        // one neighbour.
        if (position >= 0 && position < mChapter.size()) {
            // Sends what = 1003 with the chapter index in arg1 to the handler registered as
            // "read"; the reply is expected to call addChapter so the neighbour lands in mapPage.
            Message readMsg = Message.obtain();
            readMsg.what = 1003;
            readMsg.arg1 = position;
            QUtils.handlers.get("read").sendMessage(readMsg);
        }
    }

    /**
     * 添加章节
     * @param position
     */
    public void addChapter(int position) {
        mapPage.put(position, calculate(mChapter.get(position).getText(), mChapter.get(position).getName()));
    }

    /**
     * Ad-page variant: no text lines, just the cached background, the status bar and advBitmap at
     * adView's left/top; adView must be set whenever advBitmap is.
     */
    private void drawContent(Bitmap bitmap, int index, int count, String chapterName) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bgBitmap, 0, 0, null);
        drawOther(canvas, index, count, chapterName);
        if (advBitmap != null) {
            //绘制广告布局

            canvas.drawBitmap(advBitmap, adView.getLeft(), adView.getTop(), null);
        }
    }

    private void drawOther(Canvas canvas, int index, int count, String chapterName) {
        // 计算电池平分比例
        float percent = (float) level / 100;

        float px10 = QUtils.Companion.dip2px(activity, 10);
        float top = statusMarginBottom + px10;
        float left = marginWidth / 2;
        float width = QUtils.Companion.dip2px(activity, 20) - mBorderWidth;
        float height = QUtils.Companion.dip2px(activity, 10);
        // 创建电池体外围的矩形实体
        mBatteryPaint.setColor(ReadConfig.getTvColor(activity));
        rect1.set(left, mHeight - height - marginBottom, left + width, mHeight - marginBottom);

        // 创建电池体内部的矩形实体
        rect2.set(left + mBorderWidth, mHeight - height - marginBottom + mBorderWidth, left + width - mBorderWidth,
                mHeight - marginBottom - mBorderWidth);
        // 只绘制电池外框
        canvas.save();
        // Clipping away the inner rectangle before filling the outer one leaves only a ring of
        // mBorderWidth, the battery outline.
        canvas.clipRect(rect2, Region.Op.DIFFERENCE);
        canvas.drawRect(rect1, mBatteryPaint);
        canvas.restore();

        // 绘制内部电池体的矩形实体
        rect2.left += mBorderWidth;
        rect2.right -= mBorderWidth;
        // Fill is inset one more border width on each side, then its right edge is scaled; with a
        // 40px inner width and level 50 the fill ends 20px after its left edge.
        rect2.right = rect2.left + rect2.width() * percent;
        rect2.top += mBorderWidth;
        rect2.bottom -= mBorderWidth;
        canvas.drawRect(rect2, mBatteryPaint);

        // 绘制电池头
        int pw2 = (int) px10 / 2;
        // rect2 is reused as a strip one border wide placed right after the outline's right edge,
        // forming the battery terminal.
        rect2.left = rect1.right;
        rect2.top = rect2.top + pw2 / 4f;
        rect2.right = rect1.right + mBorderWidth;
        rect2.bottom = rect2.bottom - pw2 / 4f;
        canvas.drawRect(rect2, mBatteryPaint);

        // 绘制时间
        canvas.drawText(date, rect2.right + QUtils.Companion.dip2px(activity,10), this.mHeight - height, mBatteryPaint);



        pageIndex = index;
        // 绘制页码
        String pageNo = index + "/" + count;

        float w = mBatteryPaint.measureText(pageNo);
        // Right-aligned: measured width is subtracted so the text ends half a margin from the
        // right edge.
        canvas.drawText(pageNo, mWidth - marginWidth / 2 - w, this.mHeight  - height, mBatteryPaint);
        //绘制章节
        canvas.drawText(QUtils.Companion.subString(chapterName, 24), left, top + mBatteryFontSize, mBatteryPaint);


    }

    /**
     * Text variant: reloads the background from ReadConfig and reapplies size and colour, so a
     * settings change shows on the next paint even without repagination.
     */
    private void drawContent(Bitmap bitmap, List<String> readText, String chapterName, int index, int count) {
        Canvas canvas = new Canvas(bitmap);
        bgBitmap = ReadConfig.getBgBitmap();
        canvas.drawBitmap(bgBitmap, 0, 0, null);
        mPaint.setTextSize(ReadConfig.getTvSizePx(activity));
        mPaint.setColor(ReadConfig.getTvColor(activity));
        System.out.println(readText);
        this.readText = readText;
        float top = marginHeight;
        if (readText != null) {
            for (int i = 0; i < readText.size(); i++) {
                String text = readText.get(i);
                // Baselines step by text size plus line spacing starting from marginHeight, so the
                // first line sits one full step below the top margin.
                top += ReadConfig.getTvSizePx(activity) + lineSpace;
                // Underline is drawn before the text so the glyphs paint over it.
                if (readEndSite > 0 && i >= readStartSite && i < readEndSite) {
                    //显示标记线
                    setTextLine(canvas, text, top);
                }
                // 绘制阅读页内容
                canvas.drawText(text, marginWidth / 2, top, mPaint);

                System.out.println(mPaint + "内容的宽度：" + canvas.getWidth());
            }
        }
        drawOther(canvas, index, count, chapterName);
        // Paints only into the bitmap; the widget is asked to redraw itself afterwards.
        bookPageWidget.postInvalidate();

    }

    /**
     * 绘制文本下划线
     *
     * @param canvas
     * @param text
     * @param top
     */
    public void setTextLine(Canvas canvas, String text, float top) {
        //获取字符串中空格数量
        int count = FontUtils.Companion.countStr(text, " ");
        System.out.println("长度：" + text.length() + " 绘制内容：" + text + " 空格数量" + count + "  字体大小：" + mPaint.getTextSize());
        float draw_x = marginWidth / 2;

        if (count > 0) {
            draw_x = draw_x + (count / 4) * mPaint.getTextSize();
        }
        // A 2px bar from 12 to 14px below the baseline, ending at bookWidth.
        RectF rectF_right = new RectF(draw_x, top + 12, bookWidth, top + 14);
        canvas.drawRoundRect(rectF_right, 0, 0, mLinePaint);

    }


    /**
     * 计算当前总页数
     */
    public Page calculate(String text, String chapterName) {
        // Greedy character wrap: each char's width is added to the running width and the line is
        // cut when it reaches bookWidth, so pagination depends on mPaint's current size and
        // typeface.
        Page page = new Page();
        page.chapterName = chapterName;
        List<String> lines = new ArrayList<>();
        float width = 0;
        //使用StringBuilder更加灵活方便
        StringBuilder line = new StringBuilder();

        // Every character is read; the \r\n check looks at charAt(i + 1) only when it exists.
        // Empty text skips the loop and yields a single empty line.
        for (int i = 0; i < text.length(); i++) {
            char word = text.charAt(i);
            // 判断是否为换行符
            if (word == '\n') {
                lines.add(line.toString());
                line.delete(0, line.length());
                // 刷新起始 x 轴坐标
                width = 0;
                continue;
            } else {
                if (word == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    lines.add(line.toString());
                    line.delete(0, line.length());
                    // 刷新起始 x 轴坐标
                    width = 0;
                    i++;
                    continue;
                }
                //计算每个字 所占的宽度
                float textWidth = mPaint.measureText("" + word);
                width += textWidth;
                // E.g. bookWidth 100 and 30px chars: widths 30, 60, 90 are kept, the fourth
                // reaches 120 and starts a new line with width 30.
                if (width < bookWidth) {
                    line.append(word);
                } else {
                    lines.add(line.toString());
                    line.delete(0, line.length());
                    line.append(word);
                    width = textWidth;
                }
            }


        }
        // Always adds the pending line, so text ending in a newline yields a trailing empty line.
        lines.add(line.toString());
        page.setLines(lines);
        //动态计算每页最大行数
        page.setCountLine(mLineCount, showAdState);


        return page;
    }

    /**
     * 显示下一页
     */
    public int nextPage() {

        try {
            // Returns 1 when no chapter follows, 2 when the next chapter is not cached yet (the
            // caller must wait for addChapter), otherwise 0; an exception anywhere in the body
            // also ends at return 0.
            if (mapPage.get(position).getNextLine(false) == null && mapPage.get(position).getIndex() != mapPage.get(position).getCount() - 1) {
                if (position >= mChapter.size() - 1) {
                    return 1;
                } else {
                    if (mapPage.get(position + 1) == null) {
                        return 2;
                    } else {
                        lastPosition = position;
                        //需要加载下一章问题

                        changeSize(position + 1, false);
                        //计算完之后进行绘制


                        if (!showAdState) {
                            //广告消失了

                            drawContent(bookPageWidget.getCurPage(), mapPage.get(position).getCurrentLine(), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());
                        } else {
                            // With ads on, the current bitmap shows the ad page for this chapter
                            // before moving on.
                            drawContent(bookPageWidget.getCurPage(), mapPage.get(position).getIndex(), mapPage.get(position).getCount(), mapPage.get(position).chapterName);
                        }
                        //绘制下一章信息
                        List<String> lines = mapPage.get(position + 1).getFirstLines();
                        drawContent(bookPageWidget.getNextPage(), lines, mapPage.get(position + 1).chapterName, mapPage.get(position + 1).getIndex(), mapPage.get(position + 1).getCount());
                        // The field advances only after both bitmaps are painted, then the chapter
                        // after the new one is requested.
                        getChapterMessage(++position + 1);
                        nextOrPre = 1;
                    }
                }
            } else {
                lastPosition = position;

                drawContent(bookPageWidget.getCurPage(), mapPage.get(position).getCurrentLine(), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());
                // At the last text page with ads on, addIndex moves to index == count, the slot
                // used for the ad page.
                if (mapPage.get(position).getIndex() == mapPage.get(position).getCount() - 1 && showAdState) {
                    //增加信息页
                    mapPage.get(position).addIndex();
                    drawContent(bookPageWidget.getNextPage(), mapPage.get(position).getIndex(), mapPage.get(position).getCount(), mapPage.get(position).chapterName);
                } else {
                    // Arguments are evaluated left to right, so getNextLine(true) runs before
                    // getIndex and the painted page number reflects any change it makes.
                    drawContent(bookPageWidget.getNextPage(), mapPage.get(position).getNextLine(true), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());

                }

            }

        } catch (Exception e) {

        }
        return 0;

    }


    public int prePage() {
        // Returns 1 at the first chapter unless on the ad page, 2 when the previous chapter is not
        // cached, otherwise 0.
        if (mapPage.get(position).getPreLines(false) == null) {

            if (position == 0 && mapPage.get(position).getIndex() != mapPage.get(position).getCount()) {
                //不需要加载上一章问题

                return 1;
            }
            if (mapPage.get(position - 1) == null) {
                return 2;
            } else {
                //需要加载上一章问题
                lastPosition = position;
                changeSize(position - 1, false);
                //计算完之后进行绘制
                drawContent(bookPageWidget.getCurPage(), mapPage.get(position).getCurrentLine(), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());


                if (!showAdState) {
                    //广告消失了
                    List<String> lastLines = mapPage.get(position - 1).getEndLines();
                    drawContent(bookPageWidget.getNextPage(), lastLines, mapPage.get(position - 1).chapterName, mapPage.get(position - 1).getIndex(), mapPage.get(position - 1).getCount());
                } else {
                    // With ads on, the previous chapter is positioned on its ad slot so the turn
                    // back lands on its ad page first.
                    mapPage.get(position - 1).setAdvEndIndex();
                    drawContent(bookPageWidget.getNextPage(), mapPage.get(position - 1).getIndex(), mapPage.get(position - 1).getCount(), mapPage.get(position).chapterName);
                }
                // position moves back only after painting, then the chapter before the new one is
                // requested.
                getChapterMessage(--position - 1);
                nextOrPre = 2;
            }
        } else {
            //上一页内容
            lastPosition = position;
            // index == count is the ad slot created in nextPage, so it is repainted as the ad page
            // rather than as text.
            if (mapPage.get(position).getIndex() == mapPage.get(position).getCount() && showAdState) {
                //绘制当前页广告页
                drawContent(bookPageWidget.getCurPage(), mapPage.get(position).getIndex(), mapPage.get(position).getCount(), mapPage.get(position).chapterName);

            } else {
                //绘制原本当前页的内容
                drawContent(bookPageWidget.getCurPage(), mapPage.get(position).getCurrentLine(), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());

            }
            //绘制上一页内容
            drawContent(bookPageWidget.getNextPage(), mapPage.get(position).getPreLines(true), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());

        }
        return 0;

    }


    public int getCurrentId() {
        return mChapter.get(position).getZid();
    }

    public int getCurrentPosition() {
        return position;
    }

    /**
     * 通知更新数据
     */
    public void refresh() {
        // Nothing is painted until the current chapter has been paginated.
        if (mapPage.get(position) == null) {

            return;
        }
        // Both bitmaps get the same page, so a redraw during rest shows no turn.
        if (mapPage.get(position).getIndex() == mapPage.get(position).getCount() && showAdState) {
            drawContent(bookPageWidget.getCurPage(), mapPage.get(position).getIndex(), mapPage.get(position).getCount(), mapPage.get(position).chapterName);

            drawContent(bookPageWidget.getNextPage(), mapPage.get(position).getIndex(), mapPage.get(position).getCount(), mapPage.get(position).chapterName);

        } else {
            drawContent(bookPageWidget.getCurPage(), mapPage.get(position).getCurrentLine(), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());

            drawContent(bookPageWidget.getNextPage(), mapPage.get(position).getCurrentLine(), mapPage.get(position).chapterName, mapPage.get(position).getIndex(), mapPage.get(position).getCount());

        }

    }

    /**
     * 修改大小
     */
    public void changeSize(int position, boolean isRefresh) {
        // Redraws from cached lines only; a size, spacing or typeface change needs changeSize on
        // the chapter to re-wrap text.
        Logger.e("page:", "--------------------" + position);
        mPaint.setTextSize(ReadConfig.getTvSizePx(activity));
        lineSpace = ReadConfig.getLineSpace();
        calculateLineCount();
        // Replaces any cached Page for this chapter, so its current page index starts over.
        mapPage.put(position, calculate(mChapter.get(position).getText(), mChapter.get(position).getName()));
        mapPage.get(position).setCountLine(mLineCount, showAdState);

        if (isRefresh) {
            refresh();
        }
    }


    public void updateBattery(int level) {
        if (this.level != level) {
            this.level = level;
            // Skips repainting while a page turn is running; the new level appears on the next
            // paint.
            if (bookPageWidget.isRunning()) {
                return;
            }
            refresh();
        }
    }

    public void updateTime() {
        String time = sdf.format(new Date());
        // The HH:mm pattern means a repaint happens at most once per minute change; unlike
        // updateBattery this tolerates a widget not yet set.
        if (!date.equals(time)) {
            date = time;
            if (bookPageWidget == null || bookPageWidget.isRunning()) {
                return;
            }
            refresh();
        }
    }

    public void cancelPage() {
        // Restores the chapter in effect before the last turn and lets that Page undo its own
        // index move.
        position = lastPosition;
        if (mapPage.get(position) != null) {
            mapPage.get(position).cancel();
        }
    }

    public boolean hasLast() {
        return lastPosition != -1;
    }

    /**
     * 页面回退
     */
    public void lastPage() {
        if (lastPosition != -1) {
            // Replays the turn in the direction the last chapter change went.
            if (lastPosition > position) {
                nextPage();
            } else {
                prePage();
            }
        }
    }

    /**
     * 销毁DrawView
     */
    public void destroy() {
        if (advBitmap != null) {
            advBitmap.recycle();
            advBitmap = null;
        }
        if (bookPageWidget != null) {
            bookPageWidget.destroy();
        }
    }

    /**
     * 获取当前章节是否最后一页
     *
     * @return
     */
    public boolean getIsLastPage() {
        // True on the ad slot (index == count) rather than on the last text page.
        return mapPage.get(position).getIndex() == mapPage.get(position).getCount();
    }

    /**
     * 获取前一页
     *
     * @return
     */
    public boolean getIsBeforePage() {

        return mapPage.get(position).getIndex() == 1;
    }

    /**
     * 获取当前章节序号
     *
     * @return
     */
    public int getChapterIndex() {
        return position;
    }


    public void initData(boolean isRefresh, int actionbarHeight) {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getWidth();
        // Action bar height is removed here, and the status bar height is added back when mHeight
        // is derived.
        int screenHeight = wm.getDefaultDisplay().getHeight() - actionbarHeight;
        sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
        date = sdf.format(new Date());
        statusMarginBottom = ScreenUtils.INSTANCE.getStateHeight();
        marginBottom = QUtils.Companion.dip2px(activity, 10);
        //获得绘制宽度
        mWidth = ScreenUtils.INSTANCE.getDmWidth();
        //获取加上状态栏后的高度
        int statusBar = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the platform status bar dimension by name; mHeight is the height the page
        // bitmaps cover.
        mHeight = activity.getResources().getDimensionPixelSize(statusBar) + screenHeight;
        marginWidth = QUtils.Companion.dip2px(activity, 32);
        // 初始化画笔
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(ReadConfig.getTvSizePx(activity));
        mPaint.setColor(ReadConfig.getTvColor(activity));
        mPaint.setSubpixelText(true);
        //设置字体
        setReadTypeface(false);
        //初始化绘制区域
        chapterPaint = new Paint();
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(ReadConfig.getTvSizePx(activity));
        mPaint.setColor(ReadConfig.getTvColor(activity));
        mPaint.setSubpixelText(true);
        //设置显示状态
        waitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        waitPaint.setTextAlign(Paint.Align.LEFT);
        waitPaint.setTextSize(ReadConfig.getTvSizePx(activity));
        waitPaint.setColor(ReadConfig.getTvColor(activity));
        waitPaint.setSubpixelText(true);

        //初始化读书中间线
        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.FILL); //设置填满
        mLinePaint.setColor(Color.BLACK);
        //获取边框
        mBorderWidth = activity.getResources().getDimension(R.dimen.reading_board_battery_border_width);
        mBatteryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBatteryFontSize = QUtils.Companion.sp2px(activity, 12);
        mBatteryPaint.setTextSize(mBatteryFontSize);
        mBatteryPaint.setTextAlign(Paint.Align.LEFT);
        mBatteryPaint.setColor(ReadConfig.getTvColor(activity));
        Paint.FontMetrics fm = mBatteryPaint.getFontMetrics();
        // Height of one status-bar text line; it is added to both top and bottom margins so the
        // status text never overlaps the body.
        float contentTxtHeight = fm.descent - fm.ascent;

        float px20 = QUtils.Companion.dip2px(activity, 20);
        // 计算绘制文字的区域
        // 间距设置在状态栏下加上二十
        float topMargin = statusMarginBottom + px20;
        // Top of the text area: status bar height, 20dp, then one status-text line.
        marginHeight = topMargin + contentTxtHeight;
        // 底部间距设置与顶部一致
        float bottomMargin = px20 + contentTxtHeight;
        // Text is drawn at marginWidth / 2, so bookWidth leaves half the margin on each side.
        bookWidth = mWidth - marginWidth;
        bookHeight = mHeight - marginHeight - bottomMargin;
        System.out.println(mHeight + "   高度对比   " + screenHeight);
        // Blank placeholder until the text drawContent loads the configured background from
        // ReadConfig.
        bgBitmap = Bitmap.createBitmap(ScreenUtils.INSTANCE.getDmWidth(), (int) mHeight, Bitmap.Config.RGB_565);
        lineSpace = ReadConfig.getLineSpace();
        // Must follow the lineSpace and bookHeight assignments above, since it divides one by the
        // other.
        calculateLineCount();

        if (isRefresh) {
            refresh();
        }

    }


    public void initState() {
        drawState = DrawState.LOADING;
        drawState(bookPageWidget.getCurPage());
        drawState(bookPageWidget.getNextPage());
    }

    private void calculateLineCount() {
        // Truncates, e.g. bookHeight 1800 with size 48 and spacing 12 gives 30 lines per page.
        mLineCount = (int) (bookHeight / (ReadConfig.getTvSizePx(activity) + lineSpace));
    }

    private void drawState(Bitmap curPage) {
        Canvas canvas = new Canvas(curPage);
        // Paints onto the page bitmap as it stands, without redrawing the background first.
        new Canvas(bgBitmap);
        String txt = "";
        switch (drawState) {
            case DrawState.FINISH:
                break;
            case DrawState.LOADING:
                txt = "加载中...";
                break;
            case DrawState.FAIL:
                txt = "加载失败!";
                break;
        }

        waitPaint.setColor(ReadConfig.getTvColor(activity));
        waitPaint.setTextAlign(Paint.Align.CENTER);
        Rect rect = new Rect(0, 0, ScreenUtils.INSTANCE.getDmWidth(), ScreenUtils.INSTANCE.getHeight(activity));
        Paint.FontMetricsInt fontMetrics = waitPaint.getFontMetricsInt();
        // 文字垂直居中的基线
        int baseline = (rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2;
        waitPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(txt, rect.centerX(), baseline, waitPaint);
        bookPageWidget.postInvalidate();
    }



    private List<String> getReadText() {
        return readText;
    }

    public void setShowLineSite(int start, int end) {
        this.readStartSite = start;
        this.readEndSite = end;
        // Repaints at once so the reading underline moves without a page turn.
        refresh();

    }

    /**
     * 设置字体
     */
    public void setReadTypeface(boolean isRefresh) {

        String typefaceName = ReadConfig.getTypeface();
        // An empty name keeps whatever typeface the paint already has; a file that fails to load
        // falls back to the default.
        if (!typefaceName.equals("")) {
            String path = QUtils.Companion.getFontPath(activity, typefaceName);

            try {
                Typeface typeface = Typeface.createFromFile(path);
                mPaint.setTypeface(typeface);
            } catch (Exception e) {
                mPaint.setTypeface(null);
                Logger.i(TAG, "设置字体异常");
            }
        }
        if (isRefresh)
            refresh();
    }

    public int getReadLineSite() {
        return readEndSite;
    }

}
