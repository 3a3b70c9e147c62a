/*
 * Declares the configuration operations that remote clients can call on ConfigDb, covering lineup
 * slots, channel create, edit and delete, channel types and seed browsing, images, and the single
 * test recording. Every method throws Exception, so RMI failures and the server's own errors reach
 * the client. Arguments and results travel by value, so WebChannel, PropertiesFile, SeedNode and
 * SeedPlugin must be serializable.
 */
package uk.co.pellator.configdb;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

public interface ConfigDbRemote extends Remote {
  public TreeMap<String, WebChannel> getChannels() throws Exception;

  /**
   * Lineup indices in these methods are the N of the "channel.N.id" keys and start at 1.
   */
  public int addChannelToLineup(WebChannel channel) throws Exception;

  public void deleteChannelFromLineup(int index) throws Exception;

  public void moveUpLineup(int index) throws Exception;

  public void moveDownLineup(int index) throws Exception;
  
  public void addChannel(WebChannel channel) throws Exception;

  public void editChannel(String oldCallSign, String oldId, WebChannel channel) throws Exception;

  public void deleteChannel(WebChannel channel) throws Exception;
   
  public int getChannelOffset() throws Exception;

  public void setChannelOffset(int offset) throws Exception;
  
  public WebChannel getChannelInLineup(int index) throws Exception;
  
  public TreeMap<Integer, WebChannel> getLineup() throws Exception;

  public HashMap<String, String> getChannelTypes() throws Exception;

  public PropertiesFile getTypeProps(String type) throws Exception;

  public SeedPlugin getSeedPlugin(String type) throws Exception;
  
  public PropertiesFile getSeedProps(String type, String id) throws Exception;

  public HashMap<String, byte[]> getImages(WebChannel channel) throws Exception;

  public SeedNode getRoot(String type) throws Exception;

  public TreeSet<SeedNode> getBranches(String type, SeedNode node) throws Exception;
  
  public void ping() throws Exception;
  
  void startTest(WebChannel channel) throws Exception;

  void stopTest() throws Exception;

  /**
   * Results are keyed by log label; each call returns only the lines added since the previous
   * call.
   */
  HashMap<String, ArrayList<String>> getTestLog() throws Exception;
  
  String getTestResult() throws Exception;
  
  String getBBCbackstageUrl() throws Exception;
}
