// Stand-in for the app's backend, parse service and scraped sites, for tests and local runs.
package stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the app's backend, parse service and scraped sites, for tests and local runs:
 * the book, comic and video sites that the website rules point at (plain HTML under /site/<key>/),
 * their rules and discovery entries, the parse service's image lists and play URLs, and the
 * generated images and media.
 */
final class StubSites {

    /** One title held by a site: a book, a comic or a video, with its chapters or episodes. */
    static final class Title {
        final int no;
        final String name, author, category, state, intro;
        final String[] chapters;

        Title(int no, String name, String author, String category, String state, String intro, String... chapters) {
            this.no = no;
            this.name = name;
            this.author = author;
            this.category = category;
            this.state = state;
            this.intro = intro;
            this.chapters = chapters;
        }
    }

    /** One stand-in site: its rule id, kind (book, comic, vod), page layout (1 or 2) and titles. */
    static final class Site {
        final String key, name, kind;
        final int id, layout;
        final List<Title> titles;

        Site(String key, int id, String name, String kind, int layout, Title... titles) {
            this.key = key;
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.layout = layout;
            this.titles = Arrays.asList(titles);
        }

        Title title(int no) {
            for (Title t : titles) if (t.no == no) return t;
            return null;
        }
    }

    static final Title QINGYUN = new Title(1, "青云志异", "林远舟", "玄幻", "连载中",
            "少年拜入青云山门，于云海之间寻找失落的古卷。", "第1章 山门初开", "第2章 云中来客", "第3章 夜渡青河");
    static final Title JIANGHU = new Title(2, "江湖夜雨", "沈听澜", "武侠", "已完结",
            "一盏孤灯，十年江湖，故人重逢于夜雨之中。", "第1章 孤灯", "第2章 故人", "第3章 雨歇");
    static final Title XINGHE = new Title(3, "星河旧梦", "苏见星", "科幻", "连载中",
            "远航的飞船收到一段来自故乡的旧信号。", "第1章 远航", "第2章 信号", "第3章 归途");
    static final Title MAOXIA = new Title(1, "猫侠传", "阿橘", "冒险", "连载中",
            "一只橘猫行侠仗义的小故事。", "第1话 出门", "第2话 屋顶");
    static final Title SHANHAI = new Title(2, "山海奇谭", "青丘", "奇幻", "已完结",
            "山海之间的奇兽图录。", "第1话 青丘", "第2话 昆仑");
    static final Title CHANGAN = new Title(1, "长安故事", "李导", "电视剧", "更新至第2集",
            "长安城里一家小茶馆的日常。", "第1集", "第2集");
    static final Title HAIBIAN = new Title(2, "海边小镇", "王导", "电影", "已完结",
            "海边小镇上一个夏天的故事。", "上集", "下集");

    static final List<Site> SITES = Arrays.asList(
            new Site("b1", 101, "本地书站", "book", 1, QINGYUN, JIANGHU),
            new Site("b2", 102, "清风小说", "book", 2, QINGYUN, XINGHE),
            new Site("c1", 201, "本地漫画", "comic", 1, MAOXIA, SHANHAI),
            new Site("v1", 301, "本地影视", "vod", 1, CHANGAN, HAIBIAN));

    /** Video categories: sub-tabs of the video discovery page. */
    static final String[] VOD_TYPES = {"全部", "电视剧", "电影"};

    /** Text pages per novel chapter on layout 1 (joined by 下一页 links); layout 2 has one page. */
    static final int PAGES = 2;
    static final int IMAGES_PER_CHAPTER = 3;
    static final String REPLACE_TEXT = "清风小说提醒您：请收藏本站。";

    private static final String[] SENTENCES = {
            "山风穿过松林，远处传来几声钟响。",
            "他停下脚步，回头望了一眼来时的路。",
            "灯火在雨里摇晃，像一颗不肯熄灭的星。",
            "她把那封旧信折好，放回了怀中。",
            "天色渐暗，众人围着火堆说起了往事。",
            "没有人知道，明天会是怎样的一天。"};

    private StubSites() {
    }

    static Site site(String key) {
        for (Site s : SITES) if (s.key.equals(key)) return s;
        return null;
    }

    static Site siteById(int id) {
        for (Site s : SITES) if (s.id == id) return s;
        return null;
    }

    static String root(String host, Site s) {
        return "http://" + host + "/site/" + s.key;
    }

    static String bookUrl(String host, Site s, Title t) {
        return root(host, s) + "/" + s.kind + "/" + t.no + "/";
    }

    static String chapterUrl(String host, Site s, Title t, int ch, int page) {
        return bookUrl(host, s, t) + ch + (page > 1 ? "_" + page : "") + ".html";
    }

    static String coverUrl(String host, Site s, Title t) {
        return root(host, s) + "/img/cover/" + t.no + ".png";
    }

    static List<String> comicImages(String host, Site s, Title t, int ch) {
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= IMAGES_PER_CHAPTER; i++) {
            list.add(root(host, s) + "/img/" + t.no + "/" + ch + "/" + i + ".png");
        }
        return list;
    }

    static String mediaUrl(String host, Site s, Title t, int ep) {
        return "http://" + host + "/media/" + s.key + "/" + t.no + "/" + ep + ".wav";
    }

    // ---------------------------------------------------------------- rules and discovery

    /** The website rule (book/source, comic/source, vod/source) of a site. */
    static Map<String, Object> rule(String host, Site s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("name", s.name);
        m.put("url", root(host, s));
        m.put("h5Url", "");
        m.put("star", 5);
        m.put("charset", "utf-8");
        m.put("init", 1);
        m.put("search_uri", "/search");
        m.put("search_parameter", "q=%t");
        m.put("search_type", "get");
        m.put("pic_type", "src");
        m.put("new_chapter_url", "");
        m.put("chapter_title_rule", "a");
        m.put("chapter_url_rule", "a");
        m.put("content_url_rule", "");
        Map<String, String> header = new LinkedHashMap<>();
        header.put("User-Agent", "Mozilla/5.0");
        if (s.layout == 1) {
            m.put("list_rules", "ul.results > li");
            m.put("title_url_rule", "a.title");
            m.put("title_rule", ".title");
            m.put("pic_rule", "img.cover");
            m.put("author_rule", ".author");
            m.put("title_type_rule", ".category");
            m.put("state_rule", ".state");
            m.put("update_time_rule", ".updated");
            m.put("intro_rule", ".intro");
            m.put("new_chapter_rule", ".latest");
            m.put("chapter_list_xid", 0);
            m.put("chapter_list_rule", "ul.chapters > li");
            m.put("content_rule", "div#content");
            m.put("content_period_rule", "p");
            m.put("content_next_rule", "a.next");
            m.put("content_replace_rule", new ArrayList<String>());
        } else {
            m.put("list_rules", "div.result-list div.item");
            m.put("title_url_rule", "h3 > a");
            m.put("title_rule", "div.info h1");
            m.put("pic_rule", "div.info img");
            m.put("author_rule", "p.author");
            m.put("title_type_rule", "p.type");
            m.put("state_rule", "p.status");
            m.put("update_time_rule", "p.time");
            m.put("intro_rule", "div.desc");
            m.put("new_chapter_rule", "p.last a");
            m.put("chapter_list_xid", 1);
            m.put("chapter_list_rule", "div.dir dd");
            m.put("content_rule", "div#txt");
            m.put("content_period_rule", "br");
            m.put("content_next_rule", "");
            m.put("content_replace_rule", new ArrayList<>(Arrays.asList(REPLACE_TEXT)));
            header.put("Referer", root(host, s) + "/");
        }
        m.put("header", header);
        return m;
    }

    /** The discovery entry (book/web, comic/web, vod/web) of a site: its home page and the link pattern of its title pages. */
    static Map<String, Object> discovery(String host, Site s) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", s.id);
        m.put("webId", s.id);
        m.put("name", s.name);
        m.put("url", root(host, s) + "/");
        m.put("female_url", s.kind.equals("book") && s.layout == 1 ? root(host, s) + "/?sex=female" : "");
        m.put("header", new LinkedHashMap<String, String>());
        m.put("hide", "");
        m.put("href", "/site/" + s.key + "/" + s.kind + "/\\d+/");
        m.put("title_rule", s.layout == 1 ? ".title" : "div.info h1");
        List<Map<String, String>> types = new ArrayList<>();
        if (s.kind.equals("vod")) {
            for (int i = 0; i < VOD_TYPES.length; i++) {
                Map<String, String> type = new LinkedHashMap<>();
                type.put("name", VOD_TYPES[i]);
                type.put("url", root(host, s) + "/list/" + i);
                types.add(type);
            }
        }
        m.put("type_arr", types);
        m.put("web_state", 1);
        m.put("web_score", 5);
        return m;
    }

    /** A recommendation row (book/reco, comic/reco, vod/reco) for a title of a site. */
    static Map<String, Object> reco(String host, Site s, Title t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", t.name);
        m.put("author", t.author);
        m.put("classify", t.category);
        m.put("book_state", t.state);
        m.put("describe", t.intro);
        m.put("book_img", coverUrl(host, s, t));
        m.put("web_id", s.id);
        m.put("book_source", s.name);
        return m;
    }

    // ---------------------------------------------------------------- parse service

    private static final Pattern SITE_URL =
            Pattern.compile("/site/(\\w+)/(book|comic|vod)/(\\d+)/(?:(\\d+)(?:_\\d+)?\\.html)?$");

    /** [site, title, chapter or 0] for a site URL, or null. */
    static Object[] locate(String url) {
        String path = url.replaceFirst("^https?://[^/]+", "").replaceFirst("[?#].*$", "");
        Matcher m = SITE_URL.matcher(path);
        if (!m.find()) return null;
        Site s = site(m.group(1));
        if (s == null || !s.kind.equals(m.group(2))) return null;
        Title t = s.title(Integer.parseInt(m.group(3)));
        if (t == null) return null;
        int ch = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
        if (ch > t.chapters.length) return null;
        return new Object[]{s, t, ch};
    }

    // ---------------------------------------------------------------- site pages

    /** The HTML page at `rest` (the path after /site/<key>) of a site, or null when there is none. */
    static String page(String host, Site s, String rest, Map<String, String> query) {
        if (rest.isEmpty() || rest.equals("/")) return home(host, s, s.titles, s.name);
        if (rest.equals("/search")) return search(host, s, query.getOrDefault("q", "").trim());
        Matcher list = Pattern.compile("^/list/(\\d+)$").matcher(rest);
        if (list.find() && s.kind.equals("vod")) {
            int type = Integer.parseInt(list.group(1));
            if (type >= VOD_TYPES.length) return null;
            List<Title> shown = new ArrayList<>();
            for (Title t : s.titles) if (type == 0 || t.category.equals(VOD_TYPES[type])) shown.add(t);
            return home(host, s, shown, s.name + " - " + VOD_TYPES[type]);
        }
        Object[] at = locate(root(host, s) + rest);
        if (at == null) return null;
        Title t = (Title) at[1];
        int ch = (Integer) at[2];
        if (ch == 0) return rest.endsWith("/") ? bookPage(host, s, t) : null;
        Matcher pm = Pattern.compile("_(\\d+)\\.html$").matcher(rest);
        int page = pm.find() ? Integer.parseInt(pm.group(1)) : 1;
        if (page < 1 || page > (s.layout == 1 && s.kind.equals("book") ? PAGES : 1)) return null;
        return chapterPage(host, s, t, ch, page);
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n"
                + body + "</body></html>\n";
    }

    private static String home(String host, Site s, List<Title> titles, String heading) {
        StringBuilder b = new StringBuilder("<h2>" + heading + "</h2>\n<ul class=\"home\">\n");
        for (Title t : titles) {
            b.append(" <li><a href=\"").append(bookUrl(host, s, t)).append("\"><img src=\"")
                    .append(coverUrl(host, s, t)).append("\">").append(t.name).append("</a> <span>")
                    .append(t.author).append("</span></li>\n");
        }
        return html(heading, b.append("</ul>\n").toString());
    }

    private static String search(String host, Site s, String q) {
        StringBuilder b = new StringBuilder();
        b.append(s.layout == 1 ? "<ul class=\"results\">\n" : "<div class=\"result-list\">\n");
        for (Title t : s.titles) {
            if (q.isEmpty() || !t.name.contains(q)) continue;
            String latest = t.chapters[t.chapters.length - 1];
            if (s.layout == 1) {
                b.append(" <li><a class=\"title\" href=\"").append(bookUrl(host, s, t)).append("\">").append(t.name)
                        .append("</a> <img class=\"cover\" src=\"").append(coverUrl(host, s, t)).append("\">")
                        .append(" <span class=\"author\">").append(t.author).append("</span>")
                        .append(" <span class=\"category\">").append(t.category).append("</span>")
                        .append(" <span class=\"state\">").append(t.state).append("</span>")
                        .append(" <span class=\"updated\">2024-01-01</span>")
                        .append(" <span class=\"latest\">").append(latest).append("</span>")
                        .append(" <p class=\"intro\">").append(t.intro).append("</p></li>\n");
            } else {
                b.append(" <div class=\"item\"><h3><a href=\"").append(bookUrl(host, s, t)).append("\">")
                        .append(t.name).append("</a></h3><p>").append(t.author).append(" / ").append(latest)
                        .append("</p></div>\n");
            }
        }
        b.append(s.layout == 1 ? "</ul>\n" : "</div>\n");
        return html("搜索：" + q, b.toString());
    }

    private static String bookPage(String host, Site s, Title t) {
        StringBuilder b = new StringBuilder();
        String latest = t.chapters[t.chapters.length - 1];
        String latestUrl = chapterUrl(host, s, t, t.chapters.length, 1);
        if (s.layout == 1) {
            b.append("<h1 class=\"title\">").append(t.name).append("</h1>\n<img class=\"cover\" src=\"")
                    .append(coverUrl(host, s, t)).append("\">\n<span class=\"author\">").append(t.author)
                    .append("</span> <span class=\"category\">").append(t.category)
                    .append("</span> <span class=\"state\">").append(t.state)
                    .append("</span> <span class=\"updated\">2024-01-01</span> <span class=\"latest\">")
                    .append(latest).append("</span>\n<p class=\"intro\">").append(t.intro)
                    .append("</p>\n<ul class=\"chapters\">\n");
            for (int i = 1; i <= t.chapters.length; i++) {
                b.append(" <li><a href=\"").append(chapterUrl(host, s, t, i, 1)).append("\">")
                        .append(t.chapters[i - 1]).append("</a></li>\n");
            }
            b.append("</ul>\n");
        } else {
            b.append("<div class=\"info\"><h1>").append(t.name).append("</h1><img src=\"")
                    .append(coverUrl(host, s, t)).append("\">\n<p class=\"author\">").append(t.author)
                    .append("</p><p class=\"type\">").append(t.category).append("</p><p class=\"status\">")
                    .append(t.state).append("</p><p class=\"time\">2024-01-01</p><p class=\"last\"><a href=\"")
                    .append(latestUrl).append("\">").append(latest).append("</a></p></div>\n<div class=\"desc\">")
                    .append(t.intro).append("</div>\n<div class=\"dir\"><dl>\n <dt>最新章节</dt><dd><a href=\"")
                    .append(latestUrl).append("\">").append(latest).append("</a></dd>\n <dt>正文</dt>\n");
            for (int i = 1; i <= t.chapters.length; i++) {
                b.append(" <dd><a href=\"").append(chapterUrl(host, s, t, i, 1)).append("\">")
                        .append(t.chapters[i - 1]).append("</a></dd>\n");
            }
            b.append("</dl></div>\n");
        }
        return html(t.name, b.toString());
    }

    private static String chapterPage(String host, Site s, Title t, int ch, int page) {
        StringBuilder b = new StringBuilder("<h2>").append(t.chapters[ch - 1]).append("</h2>\n");
        String next = ch < t.chapters.length ? chapterUrl(host, s, t, ch + 1, 1) : bookUrl(host, s, t);
        if (s.kind.equals("comic")) {
            b.append("<div id=\"content\">\n");
            for (String img : comicImages(host, s, t, ch)) b.append(" <p><img src=\"").append(img).append("\"></p>\n");
            b.append("</div>\n");
        } else if (s.kind.equals("vod")) {
            b.append("<div id=\"content\"><p><video controls src=\"").append(mediaUrl(host, s, t, ch))
                    .append("\"></video></p></div>\n");
        } else if (s.layout == 1) {
            b.append("<div id=\"content\">\n");
            for (String p : paragraphs(t, ch, page)) b.append(" <p>").append(p).append("</p>\n");
            b.append("</div>\n");
            if (page < PAGES) {
                b.append("<a class=\"next\" href=\"").append(chapterUrl(host, s, t, ch, page + 1)).append("\">下一页</a>\n");
                return html(t.chapters[ch - 1], b.toString());
            }
        } else {
            b.append("<div id=\"txt\">");
            for (String p : paragraphs(t, ch, 0)) b.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(p).append("<br><br>");
            b.append(REPLACE_TEXT).append("</div>\n");
        }
        b.append("<a class=\"next\" href=\"").append(next).append("\">")
                .append(ch < t.chapters.length ? "下一章" : "目录").append("</a>\n");
        return html(t.chapters[ch - 1], b.toString());
    }

    /** The novel text of one page of a chapter (page 0: a one-page chapter): a heading line and a few paragraphs. */
    static List<String> paragraphs(Title t, int ch, int page) {
        List<String> list = new ArrayList<>();
        list.add("《" + t.name + "》" + t.chapters[ch - 1] + (page > 0 ? "（第" + page + "页）" : ""));
        for (int i = 0; i < 3; i++) list.add(SENTENCES[(t.no + ch * 2 + page + i) % SENTENCES.length]);
        return list;
    }

    // ---------------------------------------------------------------- generated files

    /** A small solid-colour PNG whose colour follows the seed text. */
    static byte[] png(String seed, int width, int height) {
        int h = seed.hashCode();
        byte[] raw = new byte[(width * 3 + 1) * height];
        for (int y = 0, i = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                boolean band = (y / 10) % 2 == 0;
                raw[i++] = (byte) ((h >> 16) | (band ? 0x40 : 0));
                raw[i++] = (byte) (h >> 8);
                raw[i++] = (byte) h;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, width);
        putInt(ihdr, 4, height);
        ihdr[8] = 8; // bit depth
        ihdr[9] = 2; // RGB
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        putInt(len, 0, (int) crc.getValue());
        out.write(len, 0, 4);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /** Half a second of a tone as an 8 kHz, 8-bit mono WAV file; the pitch follows the episode. */
    static byte[] wav(int episode) {
        int rate = 8000, n = rate / 2;
        byte[] b = new byte[44 + n];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        putIntLE(b, 4, 36 + n);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, b, 8, 8);
        putIntLE(b, 16, 16);
        b[20] = 1; // PCM
        b[22] = 1; // mono
        putIntLE(b, 24, rate);
        putIntLE(b, 28, rate); // byte rate
        b[32] = 1; // block align
        b[34] = 8; // bits per sample
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, b, 36, 4);
        putIntLE(b, 40, n);
        double freq = 440.0 * episode;
        for (int i = 0; i < n; i++) b[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * freq * i / rate));
        return b;
    }

    private static void putIntLE(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) (v >>> 16);
        b[off + 3] = (byte) (v >>> 24);
    }
}
