package org.velvolor.sportapp.classes;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One item of the RSS news feed. The body is HTML and never null.
 */
public class News {
    private String title;
    private String body = "";
    private String thumbnailImageUrl;
    private Date date;

    /**
     * Reads the items of an RSS 2.0 feed: title, description, pubDate (RFC 822) and enclosure url.
     */
    public static ArrayList<News> parseRss(String xml) throws XmlPullParserException, IOException {
        ArrayList<News> list = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        News news = null;
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                list.add(news);
                news = null;
            }
            if (type != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            if ("item".equals(name)) {
                news = new News();
            } else if (news == null) {
                continue;
            } else if ("title".equals(name)) {
                news.title = parser.nextText().trim();
            } else if ("description".equals(name)) {
                news.body = parser.nextText().trim();
            } else if ("pubDate".equals(name)) {
                try {
                    news.date = sdf.parse(parser.nextText().trim());
                } catch (ParseException e) {
                    news.date = null;
                }
            } else if ("enclosure".equals(name)) {
                news.thumbnailImageUrl = parser.getAttributeValue(null, "url");
            }
        }
        return list;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public Date getDate() {
        return date;
    }
}
