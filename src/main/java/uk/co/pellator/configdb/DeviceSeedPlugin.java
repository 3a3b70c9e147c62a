/*
 * Lists the local capture devices whose filter description mentions Video as seed nodes, and turns
 * a chosen device into channel properties. getBranches queries the capture devices and refills the
 * children map, keyed by callsign. getSeedProps reads that map, first filling it through getRoot
 * and getBranches when it is empty, so a lookup works even if no browse has happened.
 */
package uk.co.pellator.configdb;

import de.humatic.dsj.DSCapture;
import de.humatic.dsj.DSFilterInfo;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TreeMap;
import java.util.TreeSet;

public class DeviceSeedPlugin extends SeedPlugin implements Serializable
{
    /**
     * Shared between getBranches, which replaces it on each call, and getSeedProps, which reads
     * it. Keys are callsigns, so two devices whose names give the same callsign keep only the
     * later one.
     */
    private TreeMap<String, SeedNode> children = new TreeMap<String, SeedNode>();

    public DeviceSeedPlugin()
    {
    }

    @Override
    protected PropertiesFile getSeedProps(String callsign) throws Exception
    {
        PropertiesFile propsFile = new PropertiesFile();
        // The map is also empty when no video device was found, so in that case each lookup
        // queries the devices again.
        if (children.size() == 0)
        {
            getBranches(getRoot());
        }
        SeedNode node = children.get(callsign);
        if (node == null)
        {
            throw new Exception("Unknown device " + callsign);
        }
        propsFile.setProperty("id", callsign);
        propsFile.setProperty("name", node.getName());
        propsFile.setProperty("callsign", callsign);
        propsFile.setProperty("desc", node.getName());
        String dshowDevice = "dshow:// --dshow-vdev="+"\""+node.getName()+"\"";
        propsFile.setProperty("url", dshowDevice); 
        return propsFile;
    }

    protected SeedNode getRoot()
    {
        String name = "Devices";
        String url = "Devices";
        try
        {
        	   // Only the display name gets the host prefix; the url stays Devices, which is the
        	   // value getBranches matches on.
        	   name  = InetAddress.getLocalHost().getHostName() + " " + name;
        }
        catch (UnknownHostException e)
        {
        	// just use Devices as root name
        }
        	
        return new SeedNode(name, url);
    }

    protected TreeSet<SeedNode> getBranches(SeedNode branch) throws Exception
    {
        // Cleared first, so a branch other than Devices leaves the map empty and returns an empty
        // set.
        children = new TreeMap<String, SeedNode>();
        String url = branch.getUrl();
        if (url.equals("Devices"))
        {
            DSFilterInfo[][] avails =
                    DSCapture.queryDevices(1);
            for (DSFilterInfo[] types : avails)
            {
                for (DSFilterInfo avail : types)
                {
                    String filterType = avail.toString();
                    if (filterType.contains("Video"))
                    {
                        String callsign = convertToCallsign(avail.getName());
                        children.put(callsign, new SeedNode(avail.getName(), avail.getName(), true,
                                callsign));
                    }
                }
            }
        }
        return new TreeSet<SeedNode>(children.values());
    }


    public static void main(String[] args) throws Exception
    {
        System.setProperty("java.library.path","C:\\Users\\user\\Documents\\SageTV\\WebFeedEncoder\\libs\\");
        DeviceSeedPlugin plugin = new DeviceSeedPlugin();
        plugin.test();
    }



}
