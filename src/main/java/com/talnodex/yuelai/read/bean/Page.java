/*
 * Splits a chapter's list of text lines into pages of countLine lines and serves one page at a
 * time, tracking a zero-based page index. setLines must come before setCountLine, and both must
 * come before any page getter, because the getters divide by countLine and read lines. Moves save
 * the old index in lastIndex when asked, so cancel can undo a page turn; with updateLast false,
 * getPreLines and getNextLine only peek at the neighbouring page. An optional extra page after the
 * text is included in count and reached through setAdvEndIndex.
 */
package com.talnodex.yuelai.read.bean;

import com.talnodex.yuelai.utils.CatchUtils;
import com.talnodex.yuelai.utils.QUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Page {

    List<String> lines;
    /**
     * Total pages including the optional extra page; set only by setCountLine.
     */
    int count = 0;
    int countLine = 0;
    /**
     * Zero-based current page; getIndex reports it one-based.
     */
    int index = 0;
    /**
     * Page before the last recorded move, -1 until one happens; cancel restores it.
     */
    int lastIndex = -1;
    public String chapterName;

    public List<String> getEndLines() {//根据给定列表获取最后一页数据
        lastIndex = index;
        index = (lines.size() - 1) / countLine;
        int count = lines.size() - index * countLine;
        List<String> strings = new ArrayList<>();

        if (lines.size() <= count) {
            strings.addAll(lines);
        } else {
            for (int i = lines.size() - count; i < lines.size(); i++) {
                strings.add(lines.get(i));
            }
        }

        return strings;
    }

    public List<String> getFirstLines() {
        lastIndex = index;
        index = 0;
        List<String> strings = new ArrayList<>();
        int minSize = Math.min(lines.size(), countLine);
        for (int i = 0; i < minSize; i++) {
            strings.add(lines.get(i));
        }
        return strings;
    }

    /**
     * Returns null on the first page and also when index equals count.
     */
    public List<String> getPreLines(boolean updateLast) { //获取上一个页面的数据，如果已经到达第一个页面返回null
        if (index > 0 && index != count) {
            if (updateLast)
                lastIndex = index;
            int startIndex = (--index) * countLine;
            List<String> strings = new ArrayList<>();
            for (int i = 0; i < countLine; i++) {
                if (i + startIndex < lines.size()) {
                    strings.add(lines.get(i + startIndex));
                } else {
                    break;
                }
            }
            // Peek mode puts index back, so only the returned content reflects the earlier page.
            if (!updateLast) {
                ++index;
            }
            return strings;
        } else {
            return null;
        }
    }

    public List<String> getNextLine(boolean updateLast) { //获取下一个页面的数据，如果已经到达最后一个页面返回null
        // Index of the last text page: 40 lines at 20 per page give 1, and 45 lines give 2.
        int pageCount = lines.size() % countLine == 0 ? lines.size() / countLine - 1 : lines.size() / countLine;
        if (index >= pageCount) {
            return null;
        }
        if (updateLast) {
            lastIndex = index;
        }
        int startIndex = (++index) * countLine;
        int minIndex = Math.min(countLine, lines.size() - startIndex);
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < minIndex; i++) {
            strings.add(lines.get(i + startIndex));
        }
        if (!updateLast) {
            --index;
        }
        return strings;
    }

    public List<String> getCurrentLine() {
        int startIndex = index * countLine;
        List<String> strings = new ArrayList<>();
        // On the extra page past the text the start is at or beyond the list end, so minSize is
        // zero or negative and an empty list comes back.
        int minSize = Math.min(countLine, lines.size() - startIndex);
        for (int i = 0; i < minSize; i++) {
            strings.add(lines.get(i + startIndex));
        }
        return strings;
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
    }

    /**
     * Reads lines, so setLines must run first. The count is the ceiling of lines over countLine,
     * at least 1, plus one when hasExtraPage: 45 lines at 20 give 3, or 4 with the extra page.
     */
    public void setCountLine(int countLine, boolean hasExtraPage) {
        this.countLine = countLine;
        if (lines.size() < countLine) {
            count = 1;
        } else {
            count = lines.size() / countLine;
            if (lines.size() % countLine != 0) {
                count++;
            }
        }
        if (hasExtraPage) {
            count++;
        }
    }


    public void cancel() {
        index = lastIndex;
    }

    public int getIndex() {
        return index + 1;
    }

    public int getCount() {
        return count;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public int addIndex() {
        return ++index;
    }

    /**
     * Sets index to the extra page after the last text page. For example, 40 lines at 20 per page
     * gives 2, and 45 lines gives 3.
     */
    public void setAdvEndIndex() {
        index = (lines.size() - 1) / countLine + 1;
    }

    /**
     * True while the seconds elapsed since the time stored by CatchUtils are fewer than the init
     * bean's ads time.
     */
    public boolean isShowAd() {
        long adsTime = CatchUtils.Companion.getAdTime();
        long currentTime = new Date().getTime() / 1000;
        return QUtils.Companion.getInitBean().getAdsTime() > currentTime - adsTime;
    }
}
