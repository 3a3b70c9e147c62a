/*
 * Supplies the text and key order used when a lineup properties file is written. It provides a
 * framed head and tail banner, explanatory text placed before and after the channel.offset
 * setting, and a comparator that sorts channel keys by their numeric lineup position. Each piece
 * of text is built with the platform line separator.
 */
package uk.co.pellator.configdb;

import java.util.Comparator;
import java.util.HashMap;

public class LineupPropertiesLayout extends PropertiesFileLayout
{
    public LineupPropertiesLayout()
    {
        super();
    }

    @Override
    public String getHeadComment()
    {
        // The separator comes from the running platform, so files written on different systems can
        // end their lines differently.
        String rc = System.getProperty("line.separator");
        String comments = ("");
        comments += "======================================================================" + rc;
        comments += rc;
        comments += "Lineup properties file" + rc;
        comments += rc;
        comments += "This defines the channel lineup. Use the config tool to change " + rc;
        comments += rc;
        comments += "======================================================================";
        return comments;
    }

    @Override
    public String getTailComment()
    {
        String rc = System.getProperty("line.separator");
        String comments = ("");
        comments += "======================================================================" + rc;
        comments += rc;
        comments += "End of lineup properties file" + rc;
        comments += rc;
        comments += "======================================================================";
        return comments;
    }

    @Override
    public HashMap<String, String> getPrePropComments()
    {
        HashMap<String, String> comments = new HashMap<String, String>();
        String rc = System.getProperty("line.separator");
        String comment = "";
        comment += rc;
        comment += "The number of existing channels you have in SageTV before the new " + rc;
        comment += "channels start. If you have 30 TV channels sage will tell you to " + rc;
        comment += "tune to channel 31. The offset is subtracted to get to the .1, .2, .3 " + rc;
        comment += "etc that you see below" + rc;
        // Keyed by property name, so this text belongs to channel.offset; getPostPropComments uses
        // the same key for the text that follows it.
        comments.put("channel.offset", comment);
        return comments;
    }

    @Override
    public HashMap<String, String> getPostPropComments()
    {
        HashMap<String, String> comments = new HashMap<String, String>();
        String rc = System.getProperty("line.separator");
        String comment = "";
        comment += rc;
        comment += "Now your channels." + rc;
        comment += rc;
        comment += "Format is channel.<lineup position>.id=<channel callsign>" + rc;
        comment += rc;
        comment += "e.g." + rc;
        comment += rc;
        comment += "channel.1.id=BBCR1" + rc;
        // Uses the same key as the pre-comment, so channel.offset has text on both sides. Because
        // the comparator sorts channel.offset as 0, this introduction comes ahead of channel
        // entries with positive positions.
        comments.put("channel.offset", comment);
        return comments;
    }

    @Override
    public Comparator getComparator()
    {
        // Keys compare as integers, so channel.2.id sorts before channel.10.id, an order that
        // plain string comparison would reverse.
        return new Comparator()
        {
            public int compare(Object arg0, Object arg1)
            {
                // convert each in place and then order will be determined
                // numerically
                String result0 = (String)arg0;
                String result1 = (String)arg1;
                // extract the lineup position from key
                result0 = result0.replace("channel.offset", "0");
                result1 = result1.replace("channel.offset", "0");
                result0 = result0.replace("channel.", "");
                result1 = result1.replace("channel.", "");
                result0 = result0.replace(".id", "");
                result1 = result1.replace(".id", "");
                // Example: channel.12.id becomes 12. Any key not of the form channel.<n>.id or
                // channel.offset leaves text that is not a number here, and Integer.valueOf throws
                // NumberFormatException.
                Integer n0 = Integer.valueOf(result0);
                Integer n1 = Integer.valueOf(result1);
                return n0.compareTo(n1);
            }

        };
    }
}
