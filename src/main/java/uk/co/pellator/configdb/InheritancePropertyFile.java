/*
 * Resolves a setting through four property layers, checked in the order override, seed, type,
 * root, with the first non-null value winning. load or the setters install the layers. Reads go
 * through getProperty and getPropertySequence. Writes through setProperty and setPropertySequence
 * touch only the override layer, and commit saves only that layer, so the override holds the local
 * changes on top of the seed, type and root data.
 */
package uk.co.pellator.configdb;

import java.io.Serializable;
import java.util.ArrayList;

class InheritancePropertyFile implements Serializable
{
    private PropertiesFile m_root = new PropertiesFile();
    private PropertiesFile m_type = new PropertiesFile();
    private PropertiesFile m_seed = new PropertiesFile();
    private PropertiesFile m_override = new PropertiesFile();

    public InheritancePropertyFile()
    {

    }


    /**
     * Only the override layer is cloned; the root, seed and type layers are the same objects as in
     * other, so changes made to them show in both copies.
     */
    public InheritancePropertyFile(InheritancePropertyFile other)
    {
        setRootProps(other.getRootProps());
        setSeedProps(other.getSeedProps());
        setTypeProps(other.getTypeProps());
        setOverrideProps((PropertiesFile)other.getOverrideProps().clone());
    }


    /**
     * channelPropsFile becomes the override layer, the only one that setProperty and commit write
     * to.
     */
    public void load(PropertiesFile rootPropsFile, PropertiesFile typePropsFile,
            PropertiesFile seedPropsFile, PropertiesFile channelPropsFile)
    {
        setOverrideProps(channelPropsFile);
        setSeedProps(seedPropsFile);
        setTypeProps(typePropsFile);
        setRootProps(rootPropsFile);
    }

    protected void setRootProps(PropertiesFile m_rootProps)
    {
        this.m_root = m_rootProps;
    }

    public void setTypeProps(PropertiesFile typeProps)
    {
        this.m_type = typeProps;
    }

    public void setSeedProps(PropertiesFile m_seedProps)
    {
        this.m_seed = m_seedProps;
    }

    protected void setOverrideProps(PropertiesFile m_overrideProps)
    {
        this.m_override = m_overrideProps;
    }

    protected PropertiesFile getRootProps()
    {
        return m_root;
    }

    protected PropertiesFile getTypeProps()
    {
        return m_type;
    }

    protected PropertiesFile getSeedProps()
    {
        return m_seed;
    }

    protected PropertiesFile getOverrideProps()
    {
        return m_override;
    }

    void commit(String ifile, PropertiesFileLayout layout) throws Exception
    {
        // must commit into m_override db entry
        m_override.commit(ifile, layout);
    }

    public void setProperty(String item, String value)
    {
        // overrides file only gets a setting if it is different to the
        // existing value
        // which, note, means that we could have a setProperty applied
        // one time that actually changes the value and then a change to
        // the database that does not show up until the override is
        // cleared
        String reference_value = getBaseResult(item);
        // A null base means no lower layer defines the item, so any value is stored. Example: the
        // seed has name=A; setProperty("name","B") stores B in the override, and a later
        // setProperty("name","A") clears it so the seed value shows again. value must not be null,
        // since equals is called on it.
        if ((reference_value == null) || (!value.equals(reference_value)))
        {
            m_override.setProperty(item, value);
        }
        else
        {
            if (value.equals(reference_value))
            {
                // override is same as parent so clear it
                m_override.clearProperty(item);
            }
        }
    }

    public String getProperty(String item)
    {
        String result = m_override.getString(item);
        if (result == null)
        {
            result = getBaseResult(item);
        }
        return result;
    }

    public String getProperty(String item, String defaultValue)
    {
        String result = m_override.getString(item);
        if (result == null)
        {
            result = getBaseResult(item);
        }
        if (result == null)
        {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Checks only the three lower layers in the order seed, type, root, skipping the override, so
     * setProperty can compare a new value with the inherited one.
     */
    private String getBaseResult(String item)
    {
        String result = null;
        if (result == null)
        {
            result = m_seed.getString(item);
        }
        if (result == null)
        {
            result = m_type.getString(item);
        }
        if (result == null)
        {
            result = m_root.getString(item);
        }
        return result;
    }

    private ArrayList<String> getBaseResultSeq(String item)
    {
        ArrayList<String> result = null;
        if (result == null)
        {
            result = m_seed.getPropertySequence(item);
        }
        if (result == null)
        {
            result = m_type.getPropertySequence(item);
        }
        if (result == null)
        {
            result = m_root.getPropertySequence(item);
        }
        return result;
    }


    /**
     * Unlike setProperty, this always writes the override, even when the list matches the
     * inherited one.
     */
    protected void setPropertySequence(String item, ArrayList<String> value)
    {
        m_override.setPropertySequence(item, value);
    }


    protected ArrayList<String> getPropertySequence(String item)
    {
        ArrayList<String> result = m_override.getPropertySequence(item);
        if (result == null)
        {
            result = getBaseResultSeq(item);
        }
        // Never returns null: an item missing from every layer gives a new empty list.
        if (result == null)
        {
            result = new ArrayList<String>();
        }
        return result;
    }
}
