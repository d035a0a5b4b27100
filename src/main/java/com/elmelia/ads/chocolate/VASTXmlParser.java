/*
 * Parses a VAST response in one forward pass of an XmlPullParser, filling the fields as start tags
 * are met, so repeated or nested elements all land in the same lists. A Wrapper sets the wrapper
 * flag and hands its VASTAdTagURI to the listener during construction, before the constructor
 * returns. setMediaFileUrl, setSkipOffset and addImpressions let a caller change those values
 * after parsing. Tracking event names map to the integer codes of eventCode, which getTrackingUrls
 * filters by. offsetToSeconds turns skip and progress offsets into seconds once the media duration
 * is known.
 */
package com.elmelia.ads.chocolate;

import android.text.TextUtils;
import android.util.Xml;

import com.iab.omid.library.chocolateplatform.adsession.VerificationScriptResource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads one VAST 2, 3 or 4 document (InLine or Wrapper) into what the players use: media file,
 * impressions, click and event trackers, skip offset, OM verification scripts, priority and price.
 * It travels to ChocolateAdActivity as an intent extra, so it holds only serializable values.
 */
class VASTXmlParser implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Receives the trimmed VASTAdTagURI text while the constructor is still parsing; it is called
     * once for each VASTAdTagURI element in the document.
     */
    interface WrapperUrlListener {
        void onWrapperUrl(String url);
    }

    /** A MediaFile with apiFramework VPAID: the ad runs as a VPAID creative. */
    public boolean isVpaid;
    /** The VAST XML a VPAID ad hands to the player page; VastAdFetcher fills it. */
    public String vastXml;

    /**
     * Set by any Wrapper start tag and never reset, so a document with both a Wrapper and an
     * InLine reports a wrapper.
     */
    private boolean wrapper;
    /**
     * Holds the first non-VPAID MediaFile with non-empty text; later MediaFiles are ignored.
     */
    private String mediaFileUrl;
    private String clickThroughUrl;
    /**
     * Comes from the first Linear element that has a skipoffset attribute; Linears without the
     * attribute leave it null for later ones to fill.
     */
    private String skipOffset;
    private int priority;
    /**
     * -1 marks that there is no Pricing; a Pricing text that fails to parse leaves the previous
     * value.
     */
    private float price = -1;
    private final ArrayList<String> impressions = new ArrayList<>();
    private final ArrayList<String> clickTrackingUrls = new ArrayList<>();
    /**
     * Kept in document order, and only for entries with a non-zero event code and a non-empty URL.
     */
    private final ArrayList<Tracking> trackingEvents = new ArrayList<>();
    /** vendor, script URL and parameters of each AdVerifications Verification. */
    private final ArrayList<String[]> verifications = new ArrayList<>();

    /**
     * Throws on malformed XML, possibly after the listener has already received a wrapper URL from
     * earlier in the document.
     */
    VASTXmlParser(WrapperUrlListener listener, String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // The Verification being read: vendor, script URL, parameters. It is null outside a
        // Verification element, so JavaScriptResource and VerificationParameters found elsewhere
        // are ignored.
        String[] verification = null;
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            // Only the Verification end tag is handled. It closes the current entry, which is kept
            // only when a script URL was found; for example, a Verification with only
            // VerificationParameters is dropped.
            if (type == XmlPullParser.END_TAG && "Verification".equals(parser.getName())) {
                if (!TextUtils.isEmpty(verification[1])) {
                    verifications.add(verification);
                }
                verification = null;
                continue;
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "Wrapper":
                    wrapper = true;
                    break;
                case "VASTAdTagURI":
                    // nextText moves the parser to this element's end tag, so the loop's next call
                    // continues after the element.
                    String wrapperUrl = parser.nextText().trim();
                    if (listener != null) {
                        listener.onWrapperUrl(wrapperUrl);
                    }
                    break;
                case "Impression":
                    addText(impressions, parser.nextText());
                    break;
                case "Linear":
                    if (skipOffset == null) {
                        skipOffset = parser.getAttributeValue(null, "skipoffset");
                    }
                    break;
                case "Tracking":
                    // Events unknown to eventCode give 0 and are skipped, as are empty URLs. The
                    // offset attribute is stored as given, null when absent.
                    int event = eventCode(parser.getAttributeValue(null, "event"));
                    String offset = parser.getAttributeValue(null, "offset");
                    String url = parser.nextText().trim();
                    if (event > 0 && url.length() > 0) {
                        trackingEvents.add(new Tracking(event, offset, url));
                    }
                    break;
                case "ClickThrough":
                    clickThroughUrl = parser.nextText().trim();
                    break;
                case "ClickTracking":
                    addText(clickTrackingUrls, parser.nextText());
                    break;
                case "MediaFile":
                    // A VPAID MediaFile only flags the ad and its URL is not stored, so the media
                    // URL comes from the first non-VPAID file that has text.
                    boolean vpaid = "VPAID".equalsIgnoreCase(parser.getAttributeValue(null, "apiFramework"));
                    String mediaUrl = parser.nextText().trim();
                    if (vpaid) {
                        isVpaid = true;
                    } else if (mediaFileUrl == null && mediaUrl.length() > 0) {
                        mediaFileUrl = mediaUrl;
                    }
                    break;
                case "Verification":
                    // The vendor is null when the attribute is missing; slots 1 and 2 are filled
                    // by the child elements that follow.
                    verification = new String[]{parser.getAttributeValue(null, "vendor"), null, null};
                    break;
                case "JavaScriptResource":
                    if (verification != null) {
                        verification[1] = parser.nextText().trim();
                    }
                    break;
                case "VerificationParameters":
                    if (verification != null) {
                        verification[2] = parser.nextText().trim();
                    }
                    break;
                case "Pricing":
                    try {
                        // Pricing text such as "2.50" becomes 2.5; a non-number is logged and
                        // leaves the price as it was.
                        price = Float.parseFloat(parser.nextText().trim());
                    } catch (NumberFormatException e) {
                        ChocolateLogger.w("VASTXmlParser", "Pricing is not a number", e);
                    }
                    break;
                case "Priority":
                    priority = LVDOAdUtil.parseInt(parser.nextText());
                    break;
                default:
                    break;
            }
        }
    }

    private static void addText(List<String> list, String text) {
        text = text.trim();
        if (text.length() > 0) {
            list.add(text);
        }
    }

    /** The event code the players ask for by a Tracking event name; 0 for the events they do not use. */
    private static int eventCode(String name) {
        // A Tracking without an event attribute gets 0 and is therefore dropped by the
        // constructor.
        if (name == null) {
            return 0;
        }
        switch (name) {
            case "start":
                return 2;
            case "firstQuartile":
                return 3;
            case "midpoint":
                return 4;
            case "thirdQuartile":
                return 5;
            case "complete":
                return 6;
            case "pause":
                return 9;
            case "resume":
                return 10;
            // Names that differ between VAST versions share a code: fullscreen and playerExpand
            // give 11, close and closeLinear 12, exitFullscreen and playerCollapse 16.
            case "fullscreen":
            case "playerExpand":
                return 11;
            case "close":
            case "closeLinear":
                return 12;
            case "skip":
                return 13;
            case "progress":
                return 14;
            case "volumeChange":
                return 15;
            case "exitFullscreen":
            case "playerCollapse":
                return 16;
            default:
                return 0;
        }
    }

    /** True for a Wrapper, whose VASTAdTagURI went to the WrapperUrlListener. */
    boolean hasWrapper() {
        return wrapper;
    }

    String getMediaFileUrl() {
        return mediaFileUrl;
    }

    void setMediaFileUrl(String mediaFileUrl) {
        this.mediaFileUrl = mediaFileUrl;
    }

    String[] getImpressions() {
        // Returns a new array, so changes to it do not reach the stored list.
        return impressions.toArray(new String[0]);
    }

    void addImpressions(String[] urls) {
        // Appends the given URLs as they are, without the trimming or empty-string check the
        // parser applies; a null array throws.
        impressions.addAll(Arrays.asList(urls));
    }

    String getClickThroughUrl() {
        return clickThroughUrl;
    }

    List<String> getClickTrackingUrls() {
        // Returns the stored list itself, not a copy.
        return clickTrackingUrls;
    }

    /** The skip offset as VAST writes it (HH:MM:SS or N%), or null when the ad is not skippable. */
    String getSkipOffset() {
        return skipOffset;
    }

    void setSkipOffset(String skipOffset) {
        this.skipOffset = skipOffset;
    }

    /**
     * Whole seconds of an offset in HH:MM:SS(.mmm) or N% of the given duration; -1 when the offset
     * is missing or in neither form.
     */
    int offsetToSeconds(int durationSeconds, String offset) {
        if (offset == null) {
            return -1;
        }
        offset = offset.trim();
        try {
            // Percent form: a duration of 30 with "25%" gives 30 * 25 / 100 = 7.5, which is cut to
            // 7.
            if (offset.endsWith("%")) {
                return (int) (durationSeconds * Float.parseFloat(offset.substring(0, offset.length() - 1)) / 100);
            }
            // Clock form: "00:01:05.500" gives 0 * 3600 + 1 * 60 + 5 = 65, with the fraction of
            // the seconds dropped. Any other number of colon-separated parts falls through to -1.
            String[] parts = offset.split(":");
            if (parts.length == 3) {
                return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                        + (int) Float.parseFloat(parts[2]);
            }
        } catch (NumberFormatException e) {
            // Numbers that cannot be parsed are logged and give -1, the same result as an unknown
            // form.
            ChocolateLogger.w("VASTXmlParser", "bad offset: " + offset, e);
        }
        return -1;
    }

    List<Tracking> getTrackingEvents() {
        return trackingEvents;
    }

    List<String> getTrackingUrls(int event) {
        List<String> urls = new ArrayList<>();
        // Matches keep document order, so the URLs follow their Tracking elements; the result is
        // an empty list when none match.
        for (Tracking tracking : trackingEvents) {
            if (tracking.getEvent() == event) {
                urls.add(tracking.getUrl());
            }
        }
        return urls;
    }

    /** The OM verification scripts of the AdVerifications, in VAST 4 or in an Extension. */
    List<VerificationScriptResource> getVerificationScriptResources() {
        List<VerificationScriptResource> resources = new ArrayList<>();
        for (String[] verification : verifications) {
            // Builds one resource per stored Verification, in document order; each stored entry
            // has a non-empty script URL.
            resources.add(VerificationScriptResource.createVerificationScriptResourceWithParameters(
                    verification[0], verification[1], verification[2]));
        }
        return resources;
    }

    /** The response's Priority, 0 when it has none. */
    int getPriority() {
        return priority;
    }

    /** The response's Pricing, -1 when it has none. */
    float getPrice() {
        return price;
    }
}
