/*
 * Builds seed data for internet radio stations from the RadioTime directory. getBranches walks the
 * directory's outline listing from getRoot downward, marking a node as a station when its URL
 * carries a station id. getSeedProps takes one station callsign and makes three downloads: a
 * station description, a name search and a details page. It uses URL templates from the
 * radiotime.props channel type file and merges the results into id, name, callsign, url, icon,
 * grabber.type, desc and lang properties. Downloaded pages are saved under the install directory's
 * tmp folder, named after the station id.
 */
package uk.co.pellator.configdb;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TreeSet;

import uk.co.pellator.logger.LoggingManager;
import uk.co.pellator.utils.HtmlUtils;

public class RadiotimeSeedPlugin extends SeedPlugin implements Serializable
{

    public RadiotimeSeedPlugin()
    {
    }

    @Override
    protected PropertiesFile getSeedProps(String callsign) throws Exception
    {
        PropertiesFile propsFile = new PropertiesFile();
        propsFile.setProperty("id", callsign);
        
        String myFsep = File.separator;
        String installDir = LoggingManager.getInstallDirectory();
        String m_channelTypesFilename = installDir + "channeltypes" + myFsep + "radiotime.props";
        // A new PropertiesFile is built from this path on every call rather than kept between
        // lookups.
        PropertiesFile m_channeltypes = new PropertiesFile(m_channelTypesFilename, true);
        
        // this gets station details
        String urlTemplate = m_channeltypes.getString("describe.url");
        // callsign is s_<numbers>, the lookup id is s<numbers>
        String numbers = callsign.replaceAll("s_", "s");
        // Example: callsign s_123 gives numbers s123, which replaces each _ID_ in the describe.url
        // template.
        String url = urlTemplate.replaceAll("_ID_", numbers);
        URL d_url = new URL(url);
        String infoFileName = LoggingManager.getInstallDirectory() + "tmp" + File.separator + numbers + ".details";
        HtmlUtils.downloadFile(d_url, infoFileName);
        String fileAsString = HtmlUtils.getFileString(infoFileName);
        // The name is the text between the first <name> and </name> tags. The later tags are
        // searched from that point on, so call_sign is expected after name in the response.
        String info = HtmlUtils.moveTo("<name>", fileAsString);
        String name = HtmlUtils.extractTo("</name>", info);
        propsFile.setProperty("name", name);
        info = HtmlUtils.moveTo("<call_sign>", info);
        propsFile.setProperty("callsign", convertToCallsign(HtmlUtils.extractTo("</call_sign>", info)));
        
        // Optional, and used below only as a fallback description.
        String slogan = null;
        if (HtmlUtils.hasToken("<slogan>", info))
        {
            info = HtmlUtils.moveTo("<slogan>", info);
            if (info != null)
            { 
                slogan = HtmlUtils.extractTo("</slogan>", info);
            }
        }
        
        // Stays false when the response has no has_schedule tag, which selects the default grabber
        // below.
        String hasSchedule = "false";
        info = HtmlUtils.moveTo("<has_schedule>", info);
        if (info != null)
        { 
            hasSchedule = HtmlUtils.extractTo("</has_schedule>", info);
        }
        
        // this gets the station tune url
        urlTemplate = m_channeltypes.getString("search.url");
        // the station name to search for, as text (&amp; is &) encoded for the query with a
        // space as %20
        String myName = URLEncoder.encode(HtmlUtils.removeHtml(name), "UTF-8").replace("+", "%20");
        url = urlTemplate.replaceAll("_NAME_", myName);
        URL s_url = new URL(url);
        String searchFileName = LoggingManager.getInstallDirectory() + "tmp" + File.separator + numbers + ".search";
        HtmlUtils.downloadFile(s_url, searchFileName);
        // The marker passed is this station's own guide_id attribute, e.g. guide_id="s123"; tune
        // and image are then read from whatever text comes back.
        String searchresults = HtmlUtils.getFileString(searchFileName, "guide_id=\"" + numbers + "\"");
        String image = null;
        String tune = null;
        if ((searchresults != null) && (searchresults.length() > 0))
        {
            String urlTag = HtmlUtils.moveTo("URL=\"", searchresults);
            if (urlTag != null)
            { 
                tune = HtmlUtils.extractTo("\"", urlTag).trim();
            }
            String  imageTag = HtmlUtils.moveTo("image=\"", searchresults);
            if (imageTag != null)
            { 
                image = HtmlUtils.extractTo("\"", imageTag).trim();
            }
        }
        // When the search gave no URL attribute, the tune URL is built from the tune.url template
        // with the station id; the image falls back the same way from image.url.
        if (tune == null)
        {
            String tune_template = m_channeltypes.getString("tune.url");
            tune = tune_template.replaceAll("_ID_", numbers);
        }
        if (tune != null) { propsFile.setProperty("url", tune); }
        if (image == null)
        {
            String image_template = m_channeltypes.getString("image.url");
            image = image_template.replaceAll("_ID_", numbers);
        }
        if (tune != null) { propsFile.setProperty("icon", image); }
        
        
        // Case is ignored, so TRUE or True also select the generic grabber.
        if (hasSchedule.equalsIgnoreCase("true"))
        {
            propsFile.setProperty("grabber.type", "uk.co.pellator.webepggrabber.GrabberGeneric");
        }
        else
        {
            propsFile.setProperty("grabber.type", "uk.co.pellator.webepggrabber.GrabberDefault");
        }
        
        // this gets the description and lang
        String url_template = m_channeltypes.getString("details.url");
        // Turns s123 back into s_123 for the details template. replace changes every s, which
        // suits ids whose only s is the leading one.
        String id = numbers.replace("s", "s_");
        url = url_template.replaceAll("_ID_", id);
        d_url = new URL(url);
        String descFileName = LoggingManager.getInstallDirectory() + "tmp" + File.separator + numbers + ".desc";
        HtmlUtils.downloadFile(d_url, descFileName);
        fileAsString = HtmlUtils.getFileString(descFileName);
        info = HtmlUtils.moveTo("id=\"sd_station_description\">", fileAsString);
        String desc = HtmlUtils.removeHtml(HtmlUtils.extractTo("</li>", info));
        // The description falls back first to the slogan and then to the station name, so an empty
        // page entry still gives a description when either of those is present.
        if ((desc == null) || (desc.length() == 0))
        {
            desc = slogan;
        }
        if ((desc == null) || (desc.length() == 0))
        {
            desc = name;
        }
        propsFile.setProperty("desc", desc);
        String lang = HtmlUtils.removeHtml(HtmlUtils.extractTo("</li>", HtmlUtils.moveTo("<strong>Language:</strong>", info)));
        // Compares against each locale's language name as shown in the JVM's default locale, so
        // English matches en on an English system. When nothing matches, no lang property is
        // written.
        for (Locale locale : Locale.getAvailableLocales()) 
        { 
                if (locale.getDisplayLanguage().equalsIgnoreCase(lang))
                {
                    propsFile.setProperty("lang", locale.getLanguage());
                    break;
                }
        }
                
        return propsFile;
    }

    protected SeedNode getRoot()
    {
        return new SeedNode("RadioTime", "http://opml.radiotime.com/Browse.ashx");
    }

    /**
     * Reads outline entries whose type, text and URL attributes come in that order. An entry
     * without a URL attribute, such as a text-only entry, is skipped; the walk stops at the first
     * entry missing its type or text.
     */
    protected TreeSet<SeedNode> getBranches(SeedNode branch) throws Exception
    {
        TreeSet<SeedNode> children = new TreeSet<SeedNode>();
        String url  = branch.getUrl();
        String remainingHtml = HtmlUtils.downloadFileString(url);
        // Each pass moves remainingHtml past the entry just read, so the loop keeps advancing and
        // ends when a marker is no longer found.
        while (remainingHtml != null)
        {
            String branchHtml = HtmlUtils.moveTo("type=\"", remainingHtml);
            if (branchHtml == null) { break; }
            branchHtml = HtmlUtils.moveTo("text=\"", branchHtml);
            if (branchHtml == null) { break; }
            String text = HtmlUtils.extractTo("\"", branchHtml);    
            remainingHtml = HtmlUtils.moveTo("\"", branchHtml);
            if (remainingHtml == null) { break; }
            // the URL must be in this entry, before its closing '>'
            if (!HtmlUtils.hasToken("URL=\"", HtmlUtils.extractTo(">", remainingHtml))) { continue; }
            remainingHtml = HtmlUtils.moveTo("URL=\"", remainingHtml);
            if (remainingHtml == null) { break; }
            String URL = HtmlUtils.extractTo("\"", remainingHtml); 
        
            if ((text == null) || (URL == null)) { continue; }
            // Attribute values carry &amp; for &, which must be decoded before the URL is fetched
            // as a branch.
            String newURL = URL.replace("&amp;", "&");
            // My Presets and Podcasts entries are left out of the tree.
            if (text.startsWith("My Presets") || text.equals("Podcasts"))
            {
                // skip this
            }
            else
            {
                boolean isStation = isStation(newURL);
                String stationId = getStationId(newURL);
                SeedNode child = new SeedNode(text, newURL, isStation, stationId);
                // TreeSet ordering uses SeedNode names, so a later entry with the same text as an
                // earlier one is dropped.
                children.add(child);
            }
            remainingHtml = HtmlUtils.moveTo("\"", remainingHtml);
            if (remainingHtml == null) { break; }
        }
        return children;
    }

    private boolean isStation(String url)
    {
        // A station URL has an id starting with s, e.g. ...?id=s123; any other id is treated as a
        // browse branch.
        return url.contains("?id=s");
    }
    
    private String getStationId(String url)
    {
        // Drops everything through id=, then inserts _ after s: ...?id=s123 gives s123 and then
        // s_123, the callsign form getSeedProps expects. replace acts on every s, so this relies
        // on the id having no further s.
        String stationId = url.replaceAll(".*?id=", "");
        stationId = stationId.replace("s", "s_");
        return stationId;
    }
    
    public static void main(String[] args) throws Exception
    {
        RadiotimeSeedPlugin plugin = new RadiotimeSeedPlugin();
        plugin.test();
    }



}
