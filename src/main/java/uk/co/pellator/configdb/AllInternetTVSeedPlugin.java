/*
 * Scrapes an internet TV listing site into a browsable tree of seed nodes and into one property
 * file per station. getBranches returns fixed category nodes for the root and for the "bitrates",
 * "countries" and "languages" keys. For any other node it crawls the listing pages through
 * primeAll, which calls prime once per page and merges the title-to-link maps. Links under the
 * content path become station nodes, with the last path segment as their id. getSeedProps later
 * fetches that station's page by id and fills the name, callsign, desc, lang and url properties.
 */
package uk.co.pellator.configdb;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import uk.co.pellator.utils.HtmlUtils;

public class AllInternetTVSeedPlugin extends SeedPlugin implements Serializable {

	@Override
	protected PropertiesFile getSeedProps(String stationId) throws Exception {
		String stationUrl = "http://www.allinternettv.com/content/" + stationId;
		PropertiesFile props = new PropertiesFile();
        props.setProperty("id", stationId);
		String htmlSubString = HtmlUtils.downloadFileString(stationUrl);
        htmlSubString = HtmlUtils.moveTo("<h2 class=\"title\">", htmlSubString);
        htmlSubString = HtmlUtils.moveTo(">", htmlSubString);
        String name = HtmlUtils.extractTo("<", htmlSubString);
        props.setProperty("name", name);
        String callSign = convertToCallsign(name);
        props.setProperty("callsign", callSign);
       
        // remainingLine only advances when a section is found, so a missing section does not lose
        // the place from which the next label is searched.
        String remainingLine = htmlSubString;
        String desc = "";
        // The sections are searched in page order: Description, Country, Language, then Stream
        // URL.
        htmlSubString = HtmlUtils.moveTo("Description", htmlSubString);
        if (htmlSubString != null) {
	        htmlSubString = HtmlUtils.moveTo("</div>", htmlSubString);
	        if (htmlSubString == null) {
	        	return props;
	        }
	        desc = HtmlUtils.extractTo("</div>", htmlSubString);
	        desc = HtmlUtils.removeHtml(desc);
	        remainingLine = htmlSubString;
        } else {
        	// Without a Description label, the station name stands in as the description.
        	desc = name;
        }
        props.setProperty("desc", desc);
        
        htmlSubString = HtmlUtils.moveTo("Country", remainingLine);
        if (htmlSubString != null) {
        	htmlSubString = HtmlUtils.moveTo("</div>", htmlSubString);
	        if (htmlSubString == null) {
	        	return props;
	        }
	        // The country is read but not stored
	        HtmlUtils.removeHtml(HtmlUtils.extractTo("</div>", htmlSubString));
	        remainingLine = htmlSubString;
        }
        
        htmlSubString = HtmlUtils.moveTo("Language", remainingLine);
        // The language defaults to "en" both when the label is missing and when the extracted text
        // trims to empty.
        String language = "en";
        if (htmlSubString != null) {
        	htmlSubString = HtmlUtils.moveTo("</div>", htmlSubString);
	        if (htmlSubString == null) {
	        	return props;
	        }
	        language = HtmlUtils.extractTo("</div>", htmlSubString);
	        language = HtmlUtils.removeHtml(language);
	        remainingLine = htmlSubString;
        }
        language = language.trim();
        if (language.isEmpty()) {
        	language = "en";
        }
        props.setProperty("lang", language);
        
        // The stream URL is optional: if either marker is missing the url property is simply not
        // set, with no early return.
        htmlSubString = HtmlUtils.moveTo("Stream URL", remainingLine);
        if (htmlSubString != null) {
        	htmlSubString = HtmlUtils.moveTo("</div>", htmlSubString);
	        if (htmlSubString != null) {
	        	String streamUrl = HtmlUtils.extractTo("</div>", htmlSubString);
	        	streamUrl = HtmlUtils.removeHtml(streamUrl);
	        	props.setProperty("url", streamUrl);
	        }
        }
        
        return props;
	}

	@Override
	protected SeedNode getRoot() {
		return new SeedNode("AllInternetTV", "http://www.allinternettv.com/");
	}
	
	/**
	 * top level consists of  
	 *   best rated = http://www.allinternettv.com/bestrated_tvchannels
	 *   recent updates = http://www.allinternettv.com/tracker_tvchannels
	 *   bit rates
	 *   countries
	 *   languages
	 * any other node is a listing page of stations
	 * @throws Exception 
	 */
	@Override
	protected TreeSet<SeedNode> getBranches(SeedNode branchNode) throws Exception {
		TreeSet<SeedNode> stations = new TreeSet<SeedNode>();
		String uri = branchNode.getUrl();
		if (branchNode.equals(getRoot())) {
			stations.add(new SeedNode("Best Rated", "http://www.allinternettv.com/bestrated_tvchannels"));
			stations.add(new SeedNode("Recent Updates", "http://www.allinternettv.com/tracker_tvchannels"));
			// "bitrates", "countries" and "languages" are not fetched as URLs. They are keys
			// matched by the branches below, so both places must change together.
			stations.add(new SeedNode("Bit Rates", "bitrates"));
			stations.add(new SeedNode("Countries", "countries"));
			stations.add(new SeedNode("Languages", "languages"));
		} else if (uri.equals("bitrates")) {
			stations.add(new SeedNode("2000 kBits", "http://www.allinternettv.com/tvchannels?field_bitrate_value=2000+kBits&field_country_value=All&field_language_value=All"));
			stations.add(new SeedNode("1000 kBits", "http://www.allinternettv.com/tvchannels?field_bitrate_value=1000+kBits&field_country_value=All&field_language_value=All"));
			stations.add(new SeedNode("500 kBits", "http://www.allinternettv.com/tvchannels?field_bitrate_value=500+kBits&field_country_value=All&field_language_value=All"));
		} else if (uri.equals("countries")) {
			stations.add(new SeedNode("France", "http://www.allinternettv.com/tvchannels?field_bitrate_value=All&field_country_value=France&field_language_value=All"));
			stations.add(new SeedNode("Germany", "http://www.allinternettv.com/tvchannels?field_bitrate_value=All&field_country_value=Germany&field_language_value=All"));
			stations.add(new SeedNode("Italy", "http://www.allinternettv.com/tvchannels?field_bitrate_value=All&field_country_value=Italy&field_language_value=All"));
			stations.add(new SeedNode("Russia", "http://www.allinternettv.com/tvchannels?field_bitrate_value=All&field_country_value=Russia&field_language_value=All"));
			stations.add(new SeedNode("UK", "http://www.allinternettv.com/tvchannels?field_bitrate_value=All&field_country_value=UK&field_language_value=All"));
			stations.add(new SeedNode("USA", "http://www.allinternettv.com/tvchannels?field_bitrate_value=All&field_country_value=USA&field_language_value=All"));
		} else if (uri.equals("languages")) {
			stations.add(new SeedNode("Czech", "http://www.allinternettv.com/tvchannels?field_bitrate_value=All&field_country_value=All&field_language_value=Czech"));
			stations.add(new SeedNode("English", "http://www.allinternettv.com/tvchannels?field_language_value=English"));
			stations.add(new SeedNode("French", "http://www.allinternettv.com/tvchannels?field_bitrate_value=All&field_country_value=All&field_language_value=French"));
			stations.add(new SeedNode("German", "http://www.allinternettv.com/tvchannels?field_bitrate_value=All&field_country_value=All&field_language_value=German"));
			stations.add(new SeedNode("Italian", "http://www.allinternettv.com/tvchannels?field_bitrate_value=All&field_country_value=All&field_language_value=Italian"));
			stations.add(new SeedNode("Russian", "http://www.allinternettv.com/tvchannels?field_bitrate_value=All&field_country_value=All&field_language_value=Russian"));
			stations.add(new SeedNode("Spanish", "http://www.allinternettv.com/tvchannels?field_language_value=Spanish"));
		} else {
			// Every link on a listing page becomes a node. Links outside the content path are
			// non-station branches with an empty id, and are expanded by this same method when
			// opened.
			TreeMap<String, String> stationMap = primeAll(uri);
			for (Map.Entry<String, String> stationEntry: stationMap.entrySet()) {
				boolean isStation = isStation(stationEntry.getValue());
				String stationId = getStationId(stationEntry.getValue());
				stations.add(new SeedNode(stationEntry.getKey(), stationEntry.getValue(), isStation, stationId));
			}
		}
		return stations;
	}

	/**
	 * Crawls a paginated listing: the first request uses startUrl unchanged, then page=1, page=2
	 * and so on. For example, ".../bestrated_tvchannels" is followed by
	 * ".../bestrated_tvchannels?page=1", then "?page=2". Any exception, including firstKey on an
	 * empty page throwing NoSuchElementException, ends the crawl and returns what was collected so
	 * far.
	 */
	private TreeMap<String, String> primeAll(String startUrl) {
		TreeMap<String, String> streamMap = new TreeMap<String, String>();
        int pageNo = 0;
        String url = startUrl;
        try {
            do {
                TreeMap<String, String> pageStreamMap = prime(url);
                // a page repeating already seen entries means the last page was passed
                if (streamMap.containsKey(pageStreamMap.firstKey())) {
                    return streamMap;
                }
                streamMap.putAll(pageStreamMap);
                pageNo++;
                // '&' is used when the start URL already has a query string, so the page parameter
                // is added to it rather than starting a second query.
                char joiner = '?';
                if (startUrl.contains("?")) {
                    joiner = '&';
                }
                if (pageNo == 1) {
                    url = startUrl+joiner+"page=1";
                } else {
                    // After page 1 the page number is rewritten in place, so the parameter is
                    // never appended twice.
                    url = url.replaceAll("page=[0-9]*", "page="+pageNo);
                }
            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return streamMap;
    }

    /**
     * Downloads one listing page, retrying without limit while the IOException message mentions
     * "Premature EOF". Any other IOException is rethrown to primeAll.
     */
    private TreeMap<String, String> prime(String startUrl) throws Exception {
    	TreeMap<String, String> streamMap = new TreeMap<String, String>();
    	String htmlString = "";
    	while (true) {
    		try {
    			htmlString = HtmlUtils.downloadFileString(startUrl);
    		} catch (IOException ioe) {
    			if (ioe.getMessage().contains("Premature EOF")) {
    				continue;
    			} else {
    				throw ioe;
    			}
    		}
    		break;
    	}
    	do {
    		String htmlSubString = htmlString;
    		String title = "";
    		String url = "";
    		// Each title cell yields its href and link text. The map is keyed by title, so a
    		// repeated title keeps only its last link.
    		while (htmlSubString != null) {
    			htmlSubString = HtmlUtils.moveTo("<td class=\"views-field views-field-title\">", htmlSubString);
    			if (htmlSubString == null) break;
    			htmlSubString = HtmlUtils.moveTo("href=\"", htmlSubString);
    			if (htmlSubString == null) break;
    			url = HtmlUtils.extractTo("\"", htmlSubString);
    			if (htmlSubString == null) break;
    			htmlSubString = HtmlUtils.moveTo(">", htmlSubString);
    			if (htmlSubString == null) break;
    			title = HtmlUtils.extractTo("<", htmlSubString);
    			// "&amp;" is decoded so the link can be requested as a URL.
    			streamMap.put(title, url.replace("&amp;", "&"));
    		}
    		break;
    	} while (true);
    	return streamMap;
    }
    
    /**
     * Station pages are recognised purely by this URL prefix.
     */
    private boolean isStation(String stationUrl) {
    	return stationUrl.startsWith("http://www.allinternettv.com/content");
    }

    /**
     * Takes the last path segment, for example ".../content/abc" gives "abc", which getSeedProps
     * appends back onto the content path.
     */
    private String getStationId(String stationUrl) {
    	if (isStation(stationUrl)) {
    		return stationUrl.substring(stationUrl.lastIndexOf("/")+1);
    	}
        return "";
    }

   
	public static void main(String[] args) throws Exception {
		new AllInternetTVSeedPlugin().test();
	}

}
