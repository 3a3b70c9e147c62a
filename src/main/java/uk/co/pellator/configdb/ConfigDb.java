/*
 * Keeps the encoder's configuration in one process-wide object that remote clients reach over RMI.
 * On creation it reads the lineup and encoder properties files, registers a seed plugin for each
 * channel type file that names one, and builds each channel from its channel file together with
 * its type, seed and encoder properties and its cached images. Lineup edits change numbered
 * "channel.N.id" keys in memory and write the lineup file back at once; channel edits write,
 * rename or delete files under the install directory and then update the in-memory channel map.
 * One test recording runs at a time, and its log files are read incrementally through readers kept
 * between calls. setLogger must be called before instance(), because loading logs through the
 * static logger.
 */
package uk.co.pellator.configdb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import uk.co.pellator.logger.LoggingManager;
import uk.co.pellator.utils.ImageUtils;
import uk.co.pellator.utils.RmiHelper;
import uk.co.pellator.webfeedencoder.Encoder;
import uk.co.pellator.webfeedencoder.RecordingThread;

/**
 * Extending UnicastRemoteObject means that constructing the object exports it for remote calls;
 * startServer then binds it in a registry so that clients can look it up.
 */
public class ConfigDb extends UnicastRemoteObject implements ConfigDbRemote {
  private static java.util.logging.Logger logger = null;
  /**
   * Created on the first call to instance() and reused by every later call.
   */
  private static ConfigDb instance = null;

  /**
   * Keyed by call sign and sorted by it, so iterating over the map visits channels in call sign
   * order.
   */
  private TreeMap<String, WebChannel> channels = new TreeMap<String, WebChannel>();
  private PropertiesFile lineupProps = null;
  private PropertiesFile encoderProps = null;
  private RecordingThread testThread = null;
  /**
   * Keyed by log label ("Encoder", "Stream to mpeg", "Save to mp3"). Each reader stays open
   * between getTestLog calls, so each call returns only the lines written since the previous one;
   * tidyFile closes the reader and removes it.
   */
  private HashMap<String, BufferedReader> readers = new HashMap<String, BufferedReader>();
  private Logger testLogger = null;
  private WebChannel testChannel = null;

  /**
   * Any failure here, whether a missing file, a missing directory or a bad type, ends the process
   * with status 1, so instance() never returns a partly loaded object.
   */
  private ConfigDb() throws RemoteException {
    try {
      this.lineupProps = new PropertiesFile(configFileName("lineup.props"), true);

      this.encoderProps = new PropertiesFile(configFileName("encoder.props"), true);

      loadAllChannels();
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Cannot load properties file", e);
      System.exit(1);
    }
  }

  /**
   * The install directory is joined with no separator, so its value is expected to end with one;
   * "/opt/enc/" gives "/opt/enc/config/lineup.props".
   */
  private String configFileName(String fileName) throws Exception {
    return LoggingManager.getInstallDirectory() + "config" + File.separator + fileName;
  }

  private String channelFileName(String callSign) throws Exception {
    // The call sign goes through fileInDirectory, so a call sign such as "../x" that would leave
    // the channels directory is rejected with IllegalArgumentException.
    return fileInDirectory(LoggingManager.getInstallDirectory() + "channels", callSign + ".props");
  }

  /**
   * Compares canonical paths: the joined path must resolve inside the directory. With directory
   * "/x/cache" and name "../y.props", the path resolves to "/x/y.props", which does not start with
   * "/x/cache/", so the name is rejected. The added trailing separator stops "/x/cache2/a" from
   * passing as if it were under "/x/cache". An empty directory uses the root as the base.
   */
  private static String fileInDirectory(String directory, String name) {
    String path = directory + File.separator + name;
    File base = new File(directory.length() == 0 ? File.separator : directory);
    try {
      String basePath = base.getCanonicalPath();
      // A root path such as "/" already ends in a separator, so one is added only when it is
      // missing.
      if (!basePath.endsWith(File.separator)) {
        basePath = basePath + File.separator;
      }
      if (!new File(path).getCanonicalPath().startsWith(basePath)) {
        throw new IllegalArgumentException("Invalid file name " + name);
      }
    } catch (java.io.IOException e) {
      // An I/O error while resolving the path is reported the same way as a name that escapes the
      // directory.
      throw new IllegalArgumentException("Invalid file name " + name, e);
    }
    return path;
  }

  public static ConfigDb instance() throws RemoteException {
    if (instance == null) {
      instance = new ConfigDb();
    }
    return instance;
  }

  /**
   * Returns the live map rather than a copy; a caller over RMI receives a serialized copy instead.
   */
  public TreeMap<String, WebChannel> getChannels() {
    return channels;
  }

  /**
   * Plugins are registered in a first pass so that addChannel can find each type's plugin through
   * getSeedProps in the second pass. If either directory is missing, listFiles returns null and
   * the loop throws.
   */
  private void loadAllChannels() throws Exception {
    File[] files = (new File(LoggingManager.getInstallDirectory() + "channeltypes"))
        .listFiles();
    for (File file : files) {
      if (file.getName().endsWith(".props")) {
        PropertiesFile typeFile = new PropertiesFile(file.getAbsolutePath(), false);
        // replace removes every ".props" in the name, so "tv.props" becomes type "tv".
        String typeName = file.getName().replace(".props", "");
        String pluginClassName = typeFile.getString("seed.plugin");
        logger.info("Loading type " + typeName + " plugin=" + pluginClassName);
        if (pluginClassName != null) {
          try {
            // The plugin class needs a public no-argument constructor. A failure only skips that
            // type's plugin, and the getSeed methods then fall back to empty results for that
            // type.
            SeedPlugin.registerPlugin(typeName, (SeedPlugin) Class.forName(pluginClassName).newInstance());
          } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot register seed plugin " + pluginClassName + " for " + typeName, e);
          }
        }
      }
    }
    files = (new File(LoggingManager.getInstallDirectory() + "channels"))
        .listFiles();
    for (File file : files) {
      if (file.getName().endsWith(".props")) {
        String name = file.getName();
        // getName holds no separator, so lastIndexOf gives -1 and the whole name is kept;
        // "abc.props" then yields call sign "abc".
        String fileName = name.substring(name.lastIndexOf(File.separator) + 1);
        addChannel(fileName.substring(0, fileName.indexOf(".props")));
      }
    }
  }

  /**
   * The four property sets are passed to WebChannel.load in the order encoder, type, seed,
   * override. The map key is the call sign the loaded channel reports, not the argument.
   */
  private void addChannel(String callSign) throws Exception {
    PropertiesFile overrideProps = getOverrideProps(callSign);
    String type = overrideProps.getString("type");
    String id = overrideProps.getString("id");
    PropertiesFile typeProps = getTypeProps(type);
    PropertiesFile seedProps = getSeedProps(type, id);

    WebChannel channel = new WebChannel();
    channel.load(encoderProps, typeProps, seedProps, overrideProps);

    HashMap<String, byte[]> images = getImages(channel);
    channel.setImages(images);

    channels.put(channel.getCallSign(), channel);
  }

  private PropertiesFile getOverrideProps(String callSign) throws Exception {
    String overrideFileName = channelFileName(callSign);
    return new PropertiesFile(overrideFileName, true);
  }

  /**
   * Scans upward from 1 and stops at the first missing key, so it fills the first gap: with
   * entries 1, 2 and 4 it writes and returns 3.
   */
  public int addChannelToLineup(WebChannel channel) throws Exception {
    // find next index
    int i = 1;
    String callSign = lineupProps.getString("channel." + i + ".id");
    while (callSign != null) {
      i++;
      callSign = lineupProps.getString("channel." + i + ".id");
    }
    lineupProps.setProperty("channel." + i + ".id", channel.getCallSign());
    lineupProps.commit(configFileName("lineup.props"), new LineupPropertiesLayout());
    return i;
  }

  /**
   * Later entries keep their indices, which leaves a gap; getLineup skips the gap, and the next
   * addChannelToLineup fills it.
   */
  public void deleteChannelFromLineup(int index) throws Exception {
    lineupProps.clearProperty("channel." + index + ".id");
    lineupProps.commit(configFileName("lineup.props"), new LineupPropertiesLayout());
  }

  /**
   * "Up" moves the entry to the next higher index: index 3 swaps with index 4.
   */
  public void moveUpLineup(int index) throws Exception {
    moveInLineup(index + 1, index);
  }

  /**
   * "Down" swaps the entry with the next lower index.
   */
  public void moveDownLineup(int index) throws Exception {
    moveInLineup(index - 1, index);
  }

  /**
   * Swaps two slots. With 3=A and 4=B, moving 3 to 4 gives 3=B and 4=A. With 3=A and 4 empty, the
   * result is 3 empty and 4=A.
   */
  private void moveInLineup(int toIndex, int fromIndex) throws Exception {
    String fromKey = "channel." + fromIndex + ".id";
    String existing = lineupProps.getString(fromKey);
    String toKey = "channel." + toIndex + ".id";
    String replace = lineupProps.getString(toKey);
    logger.info("existing " + fromKey + "=" + existing);
    System.out.println("replace " + toKey + "=" + replace);
    if (replace != null) {
      logger.info("Replace has something");
      lineupProps.clearProperty(toKey);
      lineupProps.setProperty(fromKey, replace);
      logger.info("Replaced " + lineupProps);
    } else {
      logger.info("Replace has nothing");
      lineupProps.clearProperty(fromKey);
      logger.info("Replaced " + lineupProps);
    }
    lineupProps.setProperty(toKey, existing);
    logger.info("Setting  " + toKey + "=" + existing);
    System.out.println("Moved " + lineupProps);
    lineupProps.commit(configFileName("lineup.props"), new LineupPropertiesLayout());
  }

  /**
   * Refuses a call sign whose channel file already exists. The object passed in is written to disk
   * and then rebuilt from the files by addChannel(String), which also attaches images; the stored
   * channel is that rebuilt one.
   */
  public void addChannel(WebChannel channel) throws Exception {
    String fileName = channelFileName(channel.getCallSign());
    File file = new File(fileName);
    if (file.exists()) {
      throw new Exception("A channel with this callsign already exists - cannot save change");
    }

    // The file must be written first, because addChannel(String) reads it back.
    channel.commit(channelFileName(channel.getCallSign()), new ChannelPropertiesLayout(channel.getCallSign()));

    addChannel(channel.getCallSign());
  }

  /**
   * A changed call sign renames the properties file, the three image files and the lineup
   * entries, and the new name must be unused. Unlike addChannel, the object passed in is stored
   * as is, without reloading or new images.
   */
  public void editChannel(String oldCallSign, String oldId, WebChannel channel) throws Exception {
    String callSign = channel.getCallSign();
    if (!callSign.equals(oldCallSign)) {
      File oldFile = new File(channelFileName(oldCallSign));
      File newFile = new File(channelFileName(callSign));
      if (newFile.exists()) {
        throw new Exception("A channel with this callsign already exists - cannot save change");
      } else {
        oldFile.renameTo(newFile);
        File oldImageFile = new File(getVideoImageFileName(oldCallSign));
        File newImageFile = new File(getVideoImageFileName(callSign));
        oldImageFile.renameTo(newImageFile);
        oldImageFile = new File(getDefaultImageFileName(oldCallSign));
        newImageFile = new File(getDefaultImageFileName(callSign));
        oldImageFile.renameTo(newImageFile);
        oldImageFile = new File(getLogoImageFileName(oldCallSign));
        newImageFile = new File(getLogoImageFileName(callSign));
        oldImageFile.renameTo(newImageFile);
        // the lineup names the channel under its new call sign
        channels.remove(oldCallSign);
        // Checks indices 1 to 199, the same range that getLineup reads, and updates every entry
        // holding the old call sign, duplicates included.
        for (int i = 1; i < 200; i++) {
          if (oldCallSign.equals(lineupProps.getString("channel." + i + ".id"))) {
            lineupProps.setProperty("channel." + i + ".id", callSign);
          }
        }
        lineupProps.commit(configFileName("lineup.props"), new LineupPropertiesLayout());
      }
    }
    // Uses the same condition as deleteChannel: a seed file is removed only when the old id
    // differs from the old call sign.
    if (!oldId.equals(channel.getId()) && (!oldId.equals(oldCallSign))) {
      // if id has changed delete the old seedfile
      File oldSeedFile = new File(getSeedFileName(oldId));
      oldSeedFile.delete();
    }
    channel.commit(channelFileName(channel.getCallSign()), new ChannelPropertiesLayout(channel.getCallSign()));

    // Stored after the old key was removed above, so the map holds the channel under its current
    // call sign.
    channels.put(channel.getCallSign(), channel);
  }

  public void deleteChannel(WebChannel channel) throws Exception {
    String callSign = channel.getCallSign();
    // The channel file must be deleted before anything else changes; if deletion fails, the map
    // and the image files are left as they were.
    boolean success = (new File(channelFileName(callSign))).delete();
    if (!success) {
      throw new Exception("Failed to delete channel " + channel);
    }
    channels.remove(channel.getCallSign());
    File imageFile = new File(getVideoImageFileName(callSign));
    imageFile.delete();
    imageFile = new File(getDefaultImageFileName(callSign));
    imageFile.delete();
    imageFile = new File(getLogoImageFileName(callSign));
    imageFile.delete();
    // The same rule as editChannel decides whether a separate seed file is deleted.
    if (!channel.getId().equals(callSign)) {
      File seedFile = new File(getSeedFileName(channel.getId()));
      seedFile.delete();
    }
  }

  private WebChannel getChannelByCallsign(String callSign) {
    return channels.get(callSign);
  }

  public int getChannelOffset() {
    // Defaults to 900 when the lineup file has no offset.
    return lineupProps.getInt("channel.offset", 900);
  }

  public void setChannelOffset(int offset) throws Exception {
    lineupProps.setProperty("channel.offset", String.valueOf(offset));
    lineupProps.commit(configFileName("lineup.props"), new LineupPropertiesLayout());
  }

  /**
   * Returns null for an empty slot, and also when the slot names a call sign with no loaded
   * channel.
   */
  public WebChannel getChannelInLineup(int index) {
    String callSign = lineupProps.getString("channel." + index + ".id");
    if (callSign == null) {
      return null;
    }
    return getChannelByCallsign(callSign);
  }

  public String getBBCbackstageUrl() {
    return encoderProps.getString("epg.bbc.url", "http://backstage.bbc.co.uk/feeds/tvradio");
  }

  public String getLogoDirectory() {
    return encoderProps.getString("sagetv.logos.dir");
  }

  public String getVlcExecutable() {
    return encoderProps.getString("vlc.exe");
  }

  public int getPort() {
    return encoderProps.getInt("port");
  }

  /**
   * The icon size defaults to 360 by 288 and the video size to 720 by 576. getImages scales logos
   * to the icon size and builds the default and video images at the video size.
   */
  public int getIconWidth() {
    return encoderProps.getInt("icon.width", 360);
  }

  public int getIconHeight() {
    return encoderProps.getInt("icon.height", 288);
  }

  public int getVideoWidth() {
    return encoderProps.getInt("video.width", 720);
  }

  public int getVideoHeight() {
    return encoderProps.getInt("video.height", 576);
  }

  public int getServerTimeout() {
    return encoderProps.getInt("timeout", 120000);
  }

  public int getEmptyFileSize() {
    return encoderProps.getInt("emptyFileSize", 0);
  }

  /**
   * Must be called before instance(), since loading and errors are logged through this field.
   */
  public static void setLogger(Logger logger) {
    ConfigDb.logger = logger;
  }

  /**
   * Reads only indices 1 to 199, and the TreeMap keeps them in index order. A value is null when
   * its call sign has no loaded channel.
   */
  public TreeMap<Integer, WebChannel> getLineup() {
    TreeMap<Integer, WebChannel> lineup = new TreeMap<Integer, WebChannel>();
    for (int i = 1; i < 200; i++) {
      String callSign = lineupProps.getString("channel." + i + ".id");
      if (callSign != null) {
        lineup.put(i, getChannelByCallsign(callSign));
      }
    }
    return lineup;
  }

  /**
   * The description is the file's first line with the prefix removed, so "#Channel type
   * properties: Web TV" gives "Web TV". If the file cannot be opened, the type name is kept. An
   * empty file makes readLine return null, the replace call then throws, and the stored
   * description is null.
   */
  public HashMap<String, String> getChannelTypes() {
    HashMap<String, String> types = new HashMap<String, String>();
    File[] files = (new File(LoggingManager.getInstallDirectory() + "channeltypes"))
        .listFiles();
    for (File file : files) {
      String typeFileName = file.getName();
      if (typeFileName.endsWith(".props")) {
        BufferedReader reader = null;
        String typeName = typeFileName.replace(".props", "");
        String typeDescription = typeName;
        try {
          reader = new BufferedReader(new FileReader(file));
          typeDescription = reader.readLine();
          typeDescription = typeDescription.replace("#Channel type properties: ", "");
        } catch (Exception e) {
          logger.log(Level.SEVERE, "Cannot read file " + file, e);
        } finally {
          if (reader != null) {
            try {
              reader.close();
            } catch (java.io.IOException e) {
              // ignore
            }
          }
        }
        types.put(typeName, typeDescription);
      }
    }
    return types;
  }

  /**
   * The type name is checked by fileInDirectory, so a name that leaves the channeltypes directory
   * is rejected.
   */
  public PropertiesFile getTypeProps(String type) throws Exception {
    String typeFileName = fileInDirectory(LoggingManager.getInstallDirectory() + "channeltypes", type + ".props");
    return new PropertiesFile(typeFileName, true);
  }

  public SeedPlugin getSeedPlugin(String type) throws Exception {
    return SeedPlugin.getPlugin(type);
  }

  /**
   * A type with no registered plugin gets an empty PropertiesFile, so channels of that type load
   * with no seed values.
   */
  public PropertiesFile getSeedProps(String type, String id) throws Exception {
    SeedPlugin plugin = SeedPlugin.getPlugin(type);
    if (plugin != null) {
      return plugin.getSeedProperties(id);
    } else {
      return new PropertiesFile();
    }
  }

  /**
   * Without a plugin, a bare node for the type is returned, and getBranches returns no branches
   * for it.
   */
  public SeedNode getRoot(String type) throws Exception {
    SeedPlugin plugin = SeedPlugin.getPlugin(type);
    if (plugin != null) {
      return plugin.getRoot();
    } else {
      return new SeedNode(type, "");
    }
  }

  public TreeSet<SeedNode> getBranches(String type, SeedNode node) throws Exception {
    SeedPlugin plugin = SeedPlugin.getPlugin(type);
    if (plugin != null) {
      return plugin.getBranches(node);
    } else {
      return new TreeSet<SeedNode>();
    }
  }

  /**
   * The video image lives in cache as "<callsign>.jpg", the default image in tmp as
   * "<callsign>.default.jpg", and the logo in the configured logo directory.
   */
  private String getVideoImageFileName(String callSign) {
    String installDir = LoggingManager.getInstallDirectory();
    return fileInDirectory(installDir + "cache", callSign + ".jpg");
  }

  private String getLogoImageFileName(String callSign) {
    String logoDirectory = getLogoDirectory();
    // String.valueOf turns an unset logo directory into the text "null", which is then used as a
    // relative directory name.
    return fileInDirectory(String.valueOf(logoDirectory), callSign + ".jpg");
  }

  /**
   * Seed files are named by channel id, not by call sign.
   */
  private String getSeedFileName(String id) {
    String installDir = LoggingManager.getInstallDirectory();
    return fileInDirectory(installDir + "cache", id + ".props");
  }

  private String getDefaultImageFileName(String callSign) {
    String installDir = LoggingManager.getInstallDirectory();
    return fileInDirectory(installDir + "tmp", callSign + ".default.jpg");
  }

  /**
   * Makes sure of the logo first (downloaded, converted and scaled if missing or unreadable), then
   * the default image drawn from the channel name, then builds the video image from the logo or,
   * failing that, from the default. Each step only logs its failures, so the result may lack any
   * of its keys.
   */
  public HashMap<String, byte[]> getImages(WebChannel channel) throws Exception {
    String callSign = channel.getCallSign();
    String iconUrl = channel.getIconUrl();
    String name = channel.getName();
    String videoImageFileName = getVideoImageFileName(callSign);
    String logoImageFileName = getLogoImageFileName(callSign);
    String defaultImageFileName = getDefaultImageFileName(callSign);
    logger.info("");
    logger.info("Caching image for " + callSign);
    // does logo exist?
    if (!exists(logoImageFileName)) {
      // try to download it
      try {
        logger.info("No logo - download and scale");
        // The target name has no extension; downloadImage returns the name it actually wrote.
        logoImageFileName = ImageUtils.downloadImage(iconUrl,
            fileInDirectory(String.valueOf(getLogoDirectory()), callSign));
        // From here on, logoImageFileName is the name convertToJpg returned, and the checks and
        // reads below use that name.
        logoImageFileName = ImageUtils.convertToJpg(logoImageFileName);
        // Scaling happens after conversion, at the icon size.
        ImageUtils.scaleImage(logoImageFileName, getIconWidth(), getIconHeight());
      } catch (Exception e) {
        logger.log(Level.WARNING, "Failed to create logo file for " + callSign,
                   e);
      }
    }
    // does default image exist?
    if (!exists(defaultImageFileName)) {
      // try to create it
      logger.info("Create default image");
      try {
        ImageUtils.createDefaultImage(name, defaultImageFileName, getVideoWidth(), getVideoHeight());
      } catch (Exception e) {
        logger.log(Level.WARNING, "Failed to create default log for " + callSign,
                   e);
      }
    }
    // The logo wins over the default image whenever it decodes as an image.
    if (exists(logoImageFileName)) {
      logger.info("Logo exists ");
      // use logo over default
      if (exists(videoImageFileName) && !newer(logoImageFileName, videoImageFileName)) {
        logger.info("Video image exists - do nothing");
        // no changes
        // do nothing
      } else {
        logger.info("Create video image as exists=" + exists(videoImageFileName) + " def exists=" + exists(defaultImageFileName) + " logo newer=" + newer(logoImageFileName, videoImageFileName));
        // videoImageFile does not exists or is older than logo file
        ImageUtils.overlay(logoImageFileName,
                           videoImageFileName,
                           getVideoWidth(), getVideoHeight());
      }
    } else if (exists(defaultImageFileName)) {
      logger.info("Default exists ");
      // use default
      if (!exists(videoImageFileName) || newer(defaultImageFileName, videoImageFileName)) {
        logger.info("Create video image as exists=" + exists(videoImageFileName) + "def newer=" + newer(defaultImageFileName, videoImageFileName));
        // videoImageFile does not exists or is older than default file
        ImageUtils.overlay(defaultImageFileName,
                           videoImageFileName,
                           getVideoWidth(), getVideoHeight());
      }
    }
    // Only logged; the returned map then lacks "video".
    if (!exists(videoImageFileName)) {
      logger.log(Level.SEVERE, "Failed to create video image for " + callSign );
    }
    
    // Keys are "logo", "default" and "video". Only IOException is caught per file, so a file that
    // cannot be read is left out while other exceptions propagate to the caller.
    HashMap<String, byte[]> map = new HashMap<String, byte[]>();
    try {
      map.put("logo", ImageUtils.getBytesFromFile(logoImageFileName));
    } catch (java.io.IOException e) {
      logger.warning("Cannot load logo file " + logoImageFileName);
    }
    try {
      map.put("default", ImageUtils.getBytesFromFile(defaultImageFileName));
    } catch (java.io.IOException e) {
      logger.warning("Cannot load default logo  " + defaultImageFileName);
    }
    try {
      map.put("video", ImageUtils.getBytesFromFile(videoImageFileName));
    } catch (java.io.IOException e) {
      logger.warning("Cannot load video logo  " + videoImageFileName);
    }
    return map;
  }

  /**
   * File.lastModified returns 0 for a missing file, so any existing file counts as newer than a
   * missing reference, and equal times count as not newer.
   */
  private boolean newer(String fileName, String referenceFileName) {
    File referenceFile = new File(referenceFileName);
    long refTime = referenceFile.lastModified();
    File file = new File(fileName);
    long time = file.lastModified();
    return time > refTime;	
  }

  /**
   * A file that is not a readable image counts as missing, and so does any exception.
   */
  private boolean exists(String fileName) {
    try {
      File file = new File(fileName);
      if (!file.exists()) {
        return false;
      }
      // ImageIO.read returns null when no reader can decode the file. The whole image is decoded
      // on every call.
      return ImageIO.read(file) != null;
    } catch (Exception e) {
      logger.log(Level.WARNING, "Failed to find default image", e);
      return false;
    }
  }

  /**
   * The registry port defaults to 1099. A local registry is started on it and this object is bound
   * as "WebFeedEncoder". The shutdown hook unbinds it when the JVM exits.
   */
  public void startServer() throws Exception {
    int port = encoderProps.getInt("rmiregistry.port", 1099);
    Encoder.getLogger()
        .info("Starting management server (listening on port " + port + ")");
    RmiHelper.startupLocalRmiRegistry(port);
    RmiHelper.rebind("localhost", port, "WebFeedEncoder", this);
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      public void run() {
        try {
          logger.info("Stopping config db server");
          stopServer();
          logger.info("Stopped config db server");
        } catch (Exception e) {
          logger.log(Level.WARNING, "Failed to stop config db server",
                     e);
        }
      }
    }));
  }

  protected void stopServer() throws Exception {
    logger.info("Discontinue remote access to configDb");
    // Uses the same property and default as startServer, so it unbinds the same registry entry.
    RmiHelper.unbind("localhost", encoderProps.getInt(
        "rmiregistry.port", 1099), "WebFeedEncoder");
  }
  
  /**
   * A remote call that completes shows that the server is reachable.
   */
  public void ping() throws Exception {
    // do nothing
  }
  
  /**
   * The channel is rebuilt from the override properties of the object passed in, the same way
   * addChannel(String) builds one from a file, but nothing is saved to disk. The log and mpg names
   * pass through fileInDirectory, so a call sign that would leave those directories is rejected.
   * The recording thread is started before startRec hands it the channel.
   */
  public void startTest(WebChannel channel) throws Exception {
    // a test still running is stopped before this one replaces it
    stopTest();
    // tidyTest works from the previous test's call sign, so it has to run before testChannel is
    // replaced below.
    tidyTest();
    WebChannel loadedChannel = new WebChannel();
    PropertiesFile overrideProps = channel.getOverrideProps();
    String type = overrideProps.getString("type");
    String id = overrideProps.getString("id");
    PropertiesFile typeProps = getTypeProps(type);
    PropertiesFile seedProps = getSeedProps(type, id);

    loadedChannel.load(encoderProps, typeProps, seedProps, overrideProps);

    String logsDirectory = LoggingManager.getInstallDirectory() + "logs";
    fileInDirectory(logsDirectory, loadedChannel.getCallSign() + "_test.log");
    String streamToMpgLogFileName = fileInDirectory(logsDirectory, loadedChannel.getCallSign() + "_streamtompg_test.log");
    String saveAsMp3LogFileName = fileInDirectory(logsDirectory, loadedChannel.getCallSign() + "_saveasmp3_test.log");
    String mpgFileName = fileInDirectory(LoggingManager.getInstallDirectory() + "tmp", loadedChannel.getCallSign() + "_test.mpg");
    testChannel = loadedChannel;

    HashMap<String, byte[]> images = getImages(testChannel);
    testChannel.setImages(images);

    // These settings hold command-line options naming each test log file; the quotes keep paths
    // that contain spaces intact.
    testChannel.setProperty("streamtompglog", "--extraintf=logger --logfile=\"" + streamToMpgLogFileName + "\" -vvv");
    testChannel.setProperty("saveasmp3log", "--extraintf=logger --logfile=\"" + saveAsMp3LogFileName + "\" -vvv");
    
    testLogger = LoggingManager.getLogger(getClass(), testChannel.getCallSign() + "_test");

    Handler[] handlers = testLogger.getHandlers();

    // Every handler of the test logger gets the test formatter, so the encoder test log uses that
    // format.
    for (Handler handler : handlers) {
      handler.setFormatter(new TestLogRecordFormatter());
    }
    
    testThread = new RecordingThread(testLogger);
    testThread.start();
    testThread.startRec(testChannel, mpgFileName);
  } 
  
  /**
   * Does nothing before the first test. The paths repeat the names startTest builds, but without
   * the directory check.
   */
  private void tidyTest() {
    if (testChannel != null) {
      String mpgFileName = LoggingManager.getInstallDirectory() + "tmp" + File.separator + testChannel.getCallSign() + "_test.mpg";
      String encoderLogFileName = LoggingManager.getInstallDirectory() + "logs" + File.separator +  testChannel.getCallSign() + "_test.log";
      String streamToMpgLogFileName = LoggingManager.getInstallDirectory() + "logs" + File.separator +  testChannel.getCallSign() + "_streamtompg_test.log";
      String saveAsMp3LogFileName = LoggingManager.getInstallDirectory() + "logs" + File.separator +  testChannel.getCallSign() + "_saveasmp3_test.log";
      File file = new File(mpgFileName);
      if (file.exists()) {
        file.delete();
      }
      // A log file is deleted only if getTestLog opened a reader for it; see tidyFile.
      tidyFile("Encoder", encoderLogFileName);
      tidyFile("Stream to mpeg", streamToMpgLogFileName);
      tidyFile("Save to mp3", saveAsMp3LogFileName);
      if (testLogger != null) {
        Handler[] handlers = testLogger.getHandlers();

        for (Handler handler : handlers) {
          handler.close();
        }
      }
    }
  }
  
  /**
   * When no reader is kept under the key, the file is left in place and nothing changes.
   */
  private void tidyFile(String key, String fileName) {
    BufferedReader reader = readers.get(key);
    if (reader != null) {
      try {
        reader.close();
      } catch (Exception ignore) {
        // do nothing
      }
      reader = null;
      File file = new File(fileName);
      if (file.exists()) {
        file.delete();
      }
      readers.remove(key);
    }
  }

  /**
   * Needs startTest to have run, since testChannel is dereferenced here.
   */
  public HashMap<String, ArrayList<String>> getTestLog() {
    String encoderLogFileName = LoggingManager.getInstallDirectory() + "logs" + File.separator +  testChannel.getCallSign() + "_test.log";
    String streamToMpgLogFileName = LoggingManager.getInstallDirectory() + "logs" + File.separator +  testChannel.getCallSign() + "_streamtompg_test.log";
    String saveAsMp3LogFileName = LoggingManager.getInstallDirectory() + "logs" + File.separator +  testChannel.getCallSign() + "_saveasmp3_test.log";
    HashMap<String, ArrayList<String>> logs = new HashMap<String, ArrayList<String>>();
    logs.put("Encoder", getTestLogResults("Encoder",encoderLogFileName));
    logs.put("Stream to mpeg", getTestLogResults("Stream to mpeg",streamToMpgLogFileName));
    logs.put("Save to mp3", getTestLogResults("Save to mp3",saveAsMp3LogFileName));
    return logs;
  }
  
  /**
   * The first call opens the file and reads up to its current end; later calls go on from there,
   * so each call returns only new lines. If opening fails, a single message line is returned and
   * nothing is kept. If reading fails, the error message is added after the lines read so far.
   */
  private ArrayList<String> getTestLogResults(String key, String fileName) {
    ArrayList<String> lines = new ArrayList<String>();
    String line = "";
    BufferedReader reader = readers.get(key);
    try {
      if (reader == null) {
        reader = new BufferedReader(new FileReader(fileName));
        readers.put(key, reader);
      }
    } catch (Exception e) {
      readers.remove(key);
      lines.add("Failed to read log file: " + e.getMessage());
      return lines;
    }
    try {
      while ((line = reader.readLine()) != null) {
        lines.add(line);
      }
    } catch (Exception e) {
      lines.add(e.getMessage());
    }
    return lines;
  }
  
  /**
   * File.length and lastModified return 0 for a missing file, which is reported as size 0 at the
   * epoch. With no test started, the NullPointerException from testChannel is caught and returned
   * as a message.
   */
  public String getTestResult() {
    try {
      String mpgFileName = LoggingManager.getInstallDirectory() + "tmp" + File.separator + testChannel.getCallSign() + "_test.mpg";
      File file = new File(mpgFileName);
      return "File size: " + file.length() + " modified: " + new java.util.Date(file.lastModified());
    } catch (Exception e) {
      logger.log(Level.WARNING, "Failed to get test file size and modified time", e);
      return "Failed to get file size and modified time " + e.getMessage();
    }
  }
  
  /**
   * Stops the recording thread, if a test was started; the test's files stay until the next
   * startTest calls tidyTest.
   */
  public void stopTest() throws Exception {
    if (testThread != null) {
      testThread.shutdown();
    }
  }

  /**
   * EPG grabbing defaults to a start at 04:00 with a 1440-minute period, one day.
   */
  public int getEpgStartHour() {
    return encoderProps.getInt("epg.grab.start.hour", 4);
  }

  public int getEpgStartMinutes() {
    return encoderProps.getInt("epg.grab.start.minutes", 0);
  }
  public int getEpgPeriodMinutes() {
    return encoderProps.getInt("epg.grab.period.minutes", 1440);
  }
}
