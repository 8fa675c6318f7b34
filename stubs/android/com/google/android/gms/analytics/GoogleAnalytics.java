// Stand-in for Google Analytics: makes trackers from a tracker configuration XML (reads
// ga_trackingId); trackers keep and log their hits, nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private Context context;
    private final Logger logger = new Logger();
    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Only stored here; in Google Analytics a dry run stops hits from being dispatched, and this
     * stub sends none anyway.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(int configResId) {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Other tracker settings in the file are ignored here.
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
            }
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException("tracker configuration unreadable", e);
        } catch (IOException e) {
            throw new IllegalArgumentException("tracker configuration unreadable", e);
        } finally {
            parser.close();
        }
        return new Tracker(trackingId);
    }
}
