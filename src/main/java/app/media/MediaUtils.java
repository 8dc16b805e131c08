/*
 * Static helpers that turn UPnP metadata strings into values the player uses, with no state kept
 * between calls. Time text such as "h:mm:ss.fff" becomes milliseconds through parseDuration, which
 * parseDurationAttribute reuses after pulling the quoted duration attribute out of raw metadata.
 * The two format methods go the other way, from milliseconds to clock text. parseMetadata parses
 * metadata XML with a DOM parser and copies tag values onto a PlaylistItem through
 * getFirstTagValue. detectMediaType and parseResolution scan the same kind of raw text for a class
 * name, a protocolInfo value or a resolution attribute.
 */
package app.media;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MediaUtils {

    // 0 = video, 1 = audio, 2 = image, -1 = unknown
    public static int mediaTypeOf(String mediaType){
        String str = mediaType.toLowerCase();
        if(str.startsWith("video"))
            return 0;
        else if(str.startsWith("audio"))
            return 1;
        else if(str.startsWith("image"))
            return 2;

        return -1;
    }

    public static String formatHoursMinutesSeconds(long milliSeconds)
    {
        int minutes;
        // Worked example: 3725000 ms gives 3725 s, hours = 5 (the seconds remainder) and minutes =
        // 62, so the else branch yields "01:02:05"; under one hour the hour field is a fixed "00".
        int seconds = (int)(milliSeconds / 1000);
        int hours = seconds % 60;
        minutes = seconds / 60;

        String hoursMinutesSeconds = "";
        if(minutes < 60) {
            hoursMinutesSeconds = String.format("00:%02d:%02d", minutes, hours);
        } else {
            hoursMinutesSeconds = String.format("%02d:%02d:%02d",minutes / 60 , minutes % 60, hours);
        }

        return hoursMinutesSeconds;
    }

    public static int parseDuration(String duration)
    {
        String[] arrDur;
        try
        {
            // Dots become colons so the fractional part is a fourth field: "1:02:03.500" splits to
            // [1, 02, 03, 500]. A null duration throws here and yields 0.
            arrDur = duration.replaceAll("\\.", ":").split(":");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return 0;
        }
        int totalSeconds = 0;
        try
        {
            // Exactly three fields are folded as hours, minutes and seconds: 1*3600 + 2*60 + 3 =
            // 3723. Fewer fields or a non-number stop the loop and return what was folded so far,
            // so "02:03" yields 123000.
            for(int i=0; i<=2; i++)
                    totalSeconds = totalSeconds * 60 + Integer.parseInt(arrDur[i]);
        }
        catch(Exception ex)
        {
            // returns the value accumulated so far, in milliseconds
            ex.printStackTrace();
            return totalSeconds * 1000;
        }
        totalSeconds *= 1000;
        try
        {
            // The fourth field is added as is, as milliseconds, giving 3723500 for the example; a
            // bad fourth field is logged and the whole-second value is kept.
            if(arrDur.length==4)
                totalSeconds += Integer.parseInt(arrDur[arrDur.length-1]);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return totalSeconds;
    }
    public static String formatMinutesSeconds(long millis) {

        String hoursMinutesSeconds = "";

        int minutes;
        // Same arithmetic as formatHoursMinutesSeconds, but under one hour the hour field is
        // dropped, so 125000 ms gives "02:05".
        int seconds = (int) (millis / 1000);
        int hours = seconds % 60;
        minutes = seconds / 60;

        if (minutes < 60) {
            hoursMinutesSeconds = String.format("%02d:%02d", minutes, hours);
        } else {
            hoursMinutesSeconds = String.format("%02d:%02d:%02d", minutes / 60, minutes % 60, hours);
        }
        return hoursMinutesSeconds;
    }

    /**
     * Tag values go onto the item in a fixed mapping: dc:title to name, upnp:album to display
     * name, upnp:artist to cover, and upnp:albumArtURI to URL. Missing tags give "" from
     * getFirstTagValue. A parse error is logged, and the item keeps whatever was set before it.
     */
    public static void parseMetadata(String metadata, PlaylistItem item){
        DocumentBuilder builder;
        Document doc;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // refuse DOCTYPE declarations to block external entities; ignored where unsupported
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        try {
            builder = factory.newDocumentBuilder();
            doc = builder.parse( new ByteArrayInputStream(metadata.getBytes("UTF-8")));
            item.setName(getFirstTagValue(doc,"dc:title"));
            item.setDisplayName(getFirstTagValue(doc,"upnp:album"));
            item.setCover(getFirstTagValue(doc,"upnp:artist"));
            String coverUrl = getFirstTagValue(doc,"upnp:albumArtURI");
            if(coverUrl!=null && !coverUrl.isEmpty()) {
                // A non-http art URI is cut to its last path segment, so "/img/a/cover.jpg"
                // becomes "cover.jpg"; an empty URI leaves the item's URL untouched.
                if (!coverUrl.toLowerCase().startsWith("http")) {
                    coverUrl = coverUrl.substring(coverUrl.lastIndexOf("/") + 1, coverUrl.length());
                }
                item.setUrl(coverUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static int parseDurationAttribute(String metadata)
    {
        if(metadata==null)
            return 0;
        // Takes the text between the first quote after the first "duration" and the first quote
        // followed by a space, so duration="0:03:15.000" size=... yields "0:03:15.000", which is
        // 195000 ms. If no such quote pair follows, 0 is returned.
        int posDur = metadata.indexOf("duration");
        if(posDur<0)
            return 0;
        String durationText = metadata.substring(posDur);
        int lo = durationText.indexOf("\"");
        int hi = durationText.indexOf("\" ");
        if(lo < 0 || hi <= lo)
            return 0;
        return parseDuration(durationText.substring(lo+1,hi));
    }
    /**
     * Returns the value of the first child node of the first matching element that has any
     * children, or "" when none has any; for an element that holds only text, this is its text.
     */
    private static String getFirstTagValue(Document d, String tagName) {
        final NodeList pElements = d.getElementsByTagName(tagName);
        for (int i = 0; i < pElements.getLength(); i++) {
            final NodeList childNodes = pElements.item(i).getChildNodes();
            if ( childNodes.getLength() != 0 )
                return childNodes.item(0).getNodeValue();
        }
        return "";
    }
    // 0 = video, 1 = audio, 2 = image, 3 = live TV stream, 4 = live radio stream, 5 = playlist item, -1 = unknown
    public static int detectMediaType(String upnpClass,String uri){
        // Checks run in order and the first hit wins: a playlistItem class beats the video checks,
        // and a class of exactly "0" counts as video only when the URI contains ".mp4".
        if(upnpClass == null)
            return -1;
        if(upnpClass.contains("object.item.playlistItem"))
            return 5;

        if(upnpClass.contains("object.item.videoItem.movie"))
            return 0;

        if(upnpClass.equals("0") && !TextUtils.isEmpty(uri) &&uri.contains(".mp4"))
            return 0;

        if(upnpClass.contains("object.item.videoItem"))
            return 0;

        // Otherwise the MIME type is the third colon-separated token counted from "protocolInfo".
        // For protocolInfo="http-get:*:audio/mpeg:*" the tokens are protocolInfo="http-get, then
        // *, then audio/mpeg, which gives 1.
        int posProtoInfo = upnpClass.indexOf("protocolInfo");
        if(posProtoInfo<0)
            return -1;
        String protocolInfo = upnpClass.substring(posProtoInfo);
        StringTokenizer st = new StringTokenizer(protocolInfo,":");
        int i=0;
        while(i<=2 && st.hasMoreTokens())
        {
            String token = st.nextToken();
            if(i==2){
                int mediaType = mediaTypeOf(token);
                // HLS playlist types have no audio, video or image prefix, so they count as live
                // radio when an audioItem class tag appears after protocolInfo, and as live TV
                // otherwise.
                if(mediaType == -1 &&
                        (token.startsWith("application/vnd.apple.mpegURL")
                                ||token.startsWith("application/X-mpegURL"))){
                    if(protocolInfo.indexOf("<upnp:class>object.item.audioItem</upnp:class>")>=0)
                        mediaType = 4;
                    else
                        mediaType = 3;
                }
                return mediaType;
            }
            i++;
        }
        return -1;
    }

    public static int[] parseResolution(String upnpClass) {

        int[] size = new int[]{0, 0};
        if(upnpClass==null)
            return size;
        int posResolution = upnpClass.indexOf("resolution");
        if(posResolution<0)
            return size;
        String resolutionText = upnpClass.substring(posResolution);
        // For resolution="1920x1080" the result is {1920, 1080}. Missing text, or a value that
        // does not split on "x" into two parts, leaves {0, 0}, while non-numeric parts throw
        // NumberFormatException to the caller.
        int lo = resolutionText.indexOf("\"");
        int hi = resolutionText.indexOf("\" ");
        if(lo < 0 || hi <= lo)
            return size;
        String resolution = resolutionText.substring(lo+1,hi);
        String[] tks = resolution.split("x");
        if(tks.length==2){
            size[0]= Integer.parseInt(tks[0]);
            size[1]= Integer.parseInt(tks[1]);
        }
        return size;
    }
}
