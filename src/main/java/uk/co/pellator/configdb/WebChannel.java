/*
 * Wraps one channel's settings as named properties, with typed getters and setters over the
 * inherited property store, and holds raw image bytes in a separate map. Some getters fall back to
 * a default when a property is absent, taken from the JVM locale, time zone or a fixed string.
 * getStatus runs the accessors in a fixed order to report the first missing setting.
 */
package uk.co.pellator.configdb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.ImageIcon;

public class WebChannel extends InheritancePropertyFile implements Serializable {

	/**
	 * Image bytes by name; getLogo reads "logo" then "default", and getVideo reads "video".
	 */
	private HashMap<String, byte[]> images = new HashMap<String, byte[]>();

	public WebChannel() {
		super();
	}

	/**
	 * The images field starts as a new empty map here, so the source channel's images are not
	 * carried over by this constructor.
	 */
	public WebChannel(WebChannel channel) {
		super(channel);
	}

	public String getType() {
		return getProperty("type");
	}

	public void setType(String value) {
		setProperty("type", value);
	}

	public String getId() {
		// With no id property the call sign serves as the id, so two channels without ids share an
		// id only if their call signs match.
		return getProperty("id", getCallSign());
	}

	public void setId(String value) {
		// Unlike most setters, this writes into the map from getOverrideProps instead of going
		// through setProperty; setCallSign does the same.
		getOverrideProps().setProperty("id", value);
	}

	public String getCallSign() {
		return getProperty("callsign");
	}

	public void setCallSign(String value) {
		getOverrideProps().setProperty("callsign", value);
	}

	public String getName() {
		return getProperty("name");
	}

	public void setName(String value) {
		setProperty("name", value);
	}

	public String getDescription() {
		return getProperty("desc");
	}

	public void setDescription(String value) {
		setProperty("desc", value);
	}

	public String getTuneUrl() {
		return getProperty("url");
	}

	public void setTuneUrl(String value) {
		setProperty("url", value);
	}

	public String getEpgId() {
		return getProperty("grabber.channelid");
	}

	public void setEpgId(String value) {
		setProperty("grabber.channelid", value);
	}

	public String getIconUrl() {
		return getProperty("icon");
	}

	public void setIconUrl(String value) {
		setProperty("icon", value);
	}

	public String getGrabberType() {
		return getProperty("grabber.type");
	}

	public void setGrabberType(String value) {
		setProperty("grabber.type", value);
	}

	public String getLang() {
		// Falls back to the JVM default locale's language code, for example "en".
		return getProperty("lang", Locale.getDefault().getLanguage());
	}

	public void setLang(String value) {
		setProperty("lang", value);
	}

	public String getNowPlayingUrl() {
		return getProperty("nowplaying.url");
	}

	public void setNowPlayingUrl(String value) {
		setProperty("nowplaying.url", value);
	}

	public ArrayList<String> getNowPlayingStart() {
		// Read as a sequence of strings rather than a single value, like the other start markers
		// and time formats.
		return getPropertySequence("nowplaying.start");
	}

	public void setNowPlayingStart(ArrayList<String> value) {
		setPropertySequence("nowplaying.start", value);
	}

	public String getNowPlayingStop() {
		return getProperty("nowplaying.stop");
	}

	public void setNowPlayingStop(String value) {
		setProperty("nowplaying.stop", value);
	}

	public String getNowPlayingSeparator() {
		return getProperty("nowplaying.separator");
	}

	public void setNowPlayingSeparator(String value) {
		setProperty("nowplaying.separator", value);
	}

	public String getNowPlayingType() {
		return getProperty("nowplaying.type", "stream");
	}

	public void setNowPlayingType(String value) {
		setProperty("nowplaying.type", value);
	}

	public String getTimeZone() {
		// Falls back to the JVM default time zone ID, for example "Europe/London".
		return getProperty("grabber.timezone", TimeZone.getDefault().getID());
	}

	public void setTimeZone(String value) {
		setProperty("grabber.timezone", value);
	}

	public String getWeekUrl() {
		return getProperty("grabber.weekurl");
	}

	public void setWeekUrl(String value) {
		setProperty("grabber.weekurl", value);
	}

	public String getStartDay() {
		return getProperty("grabber.startday", "");
	}

	public void setStartDay(String value) {
		setProperty("grabber.startday", value);
	}

	public String getDayUrl() {
		return getProperty("grabber.dayurl");
	}

	public void setDayUrl(String value) {
		setProperty("grabber.dayurl", value);
	}

	public ArrayList<String> getTimeFormat() {
		return getPropertySequence("grabber.timeformat");
	}

	public void setTimeFormat(ArrayList<String> value) {
		setPropertySequence("grabber.timeformat", value);
	}

	public String getUrlDateFormat() {
		return getProperty("grabber.dayurl.format");
	}

	public void setUrlDateFormat(String value) {
		setProperty("grabber.dayurl.format", value);
	}

	public ArrayList<String> getScheduleStart() {
		return getPropertySequence("grabber.epg.start");
	}

	public void setScheduleStart(ArrayList<String> value) {
		setPropertySequence("grabber.epg.start", value);
	}

	public String getTokenType(int index) {
		// Keys are built from the index, so index 2 reads "grabber.token2.type"; the start and
		// stop accessors follow the same pattern.
		return getProperty("grabber.token" + index + ".type", "");
	}

	public void setTokenType(int index, String value) {
		setProperty("grabber.token" + index + ".type", value);
	}

	public ArrayList<String> getTokenStart(int index) {
		return getPropertySequence("grabber.token" + index + ".start");
	}

	public void setTokenStart(int index, ArrayList<String> value) {
		setPropertySequence("grabber.token" + index + ".start", value);
	}

	public String getTokenStop(int index) {
		return getProperty("grabber.token" + index + ".stop");
	}

	public void setTokenStop(int index, String value) {
		setProperty("grabber.token" + index + ".stop", value);
	}

	public String getDaySkipToken() {
		return getProperty("grabber.dayskip.type");
	}

	public void setDaySkipToken(String value) {
		setProperty("grabber.dayskip.type", value);
	}

	public String getDefaultCategory() {
		return getProperty("grabber.defaultcategory", "Other");
	}

	public void setDefaultCategory(String value) {
		setProperty("grabber.defaultcategory", value);
	}

	public String getTuneCommand() {
		return getProperty("tune");
	}

	public void setTuneCommand(String value) {
		setProperty("tune", value);
	}

	public String getDetuneCommand() {
		return getProperty("detune");
	}

	public void setDetuneCommand(String value) {
		setProperty("detune", value);
	}

	public int getNowPlayingRefreshRate() {
		// Parsed on each call, so a non-numeric value throws NumberFormatException; the default is
		// 10000.
		return Integer.parseInt(getProperty("nowplaying.refreshRate", "10000"));
	}

	public int getNowPlayingDisplayFor() {
		// Same parsing as the refresh rate, with a default of 300000.
		return Integer.parseInt(getProperty("nowplaying.displayFor", "300000"));
	}

	public String getNowPlayingPrefix() {
		return getProperty("nowplaying.prefix", "");
	}

	public String getNowPlayingSuffix() {
		return getProperty("nowplaying.suffix", "");
	}

	public String getNowPlayingPositionCommand() {
		return getProperty("nowplaying.command.position", "");
	}

	public String getNowPlayingColorCommand() {
		return getProperty("nowplaying.command.color", "");
	}

	public String getNowPlayingSizeCommand() {
		return getProperty("nowplaying.command.size", "");
	}

	public String getNowPlayingTextCommand() {
		return getProperty("nowplaying.command.text", "");
	}

	@Override
	public String toString() {
		// Returns the call sign, which may be null when none is set.
		return getCallSign();
	}

	public HashMap<String, byte[]> getImages() {
		// Returns the live map itself, so changes made by the caller show up in getLogo and
		// getVideo.
		return images;
	}

	public void setImages(HashMap<String, byte[]> images) {
		this.images = images;
	}

	public ImageIcon getLogo() {
		byte[] logo = images.get("logo");
		if (logo == null) {
			logo = images.get("default");
		}
		// Builds a new ImageIcon from the bytes on every call, and returns null only when neither
		// key is present.
		return logo == null ? null : new ImageIcon(logo);
	}

	public ImageIcon getVideo() {
		byte[] video = images.get("video");
		return video == null ? null : new ImageIcon(video);
	}

	public String getStatus() {
		// Checks run in this order and the first failure is returned. For example, a "radio"
		// channel with no "video" image reports that, even if its logo and call sign are also
		// missing.
		if (getType() == null || getType().isEmpty()) {
			return "This channel has no type defined";
		} else if (getType().contains("radio") && (getVideo() == null)) {
			return "There is no icon and black border image for video playback of radio";
		} else if (getLogo() == null) {
			return "This channel has no logo";
		} else if (getCallSign() == null || getCallSign().isEmpty()) {
			return "This channel has no call sign";
		} else if (getTuneUrl() == null || getTuneUrl().isEmpty()) {
			return "This channel has no tuning URL defined";
		} else if (getIconUrl() == null || getIconUrl().isEmpty()) {
			return "This channel has no logo URL defined";
		} else if (getName() == null || getName().isEmpty()) {
			return "This channel has no name defined";
		} else if (getDescription() == null || getDescription().isEmpty()) {
			return "This channel has no description defined";
		} else if (getGrabberType() == null || getGrabberType().isEmpty()) {
			return "This channel has no grabber type defined";
		} else if (getType().contains("radio") && (getNowPlayingType() == null || getNowPlayingType().isEmpty())) {
			return "This channel has no now playing type defined";
		} else {
			// Reached only when every check above passes.
			return "OK";
		}
	}
}
