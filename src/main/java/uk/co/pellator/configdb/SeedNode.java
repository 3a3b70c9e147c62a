/*
 * Holds one entry of a seed tree: a display name, a URL, whether it is a station, and its station
 * id. Ordering and equality use the name alone, so a sorted set keeps one node per name whatever
 * their URLs.
 */
package uk.co.pellator.configdb;

import java.io.Serializable;

public class SeedNode implements Serializable, Comparable
{
    private String  name;
    private String  url;
    private boolean isStation;
    private String  stationId;

    public SeedNode(String name, String url, boolean isStation, String stationId)
    {
        this.name = name;
        this.url = url;
        this.isStation = isStation;
        this.stationId = stationId;
    }

    /**
     * Builds a branch node, which is not a station and has an empty station id.
     */
    public SeedNode(String name, String url)
    {
        this.name = name;
        this.url = url;
        this.isStation = false;
        this.stationId = "";
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }
    
    public boolean isStation()
    {
        return isStation;
    }
    
    public String getStationId()
    {
        return stationId;
    }

    /**
     * Ordering by name is what sorts and de-duplicates the sets that getBranches returns.
     */
    public int compareTo(Object o)
    {
        SeedNode other = (SeedNode)o;
        return getName().compareTo(other.getName());
    }

    public boolean equals(Object o)
    {
        SeedNode other = (SeedNode)o;
        return getName().equals(other.getName());
    }

    public String toString()
    {
        return name + " " + url + " " + isStation + " " + stationId;
    }

    

}
