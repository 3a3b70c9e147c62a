/*
 * A combo box backed by a map from code to description: it lists the descriptions, sorted by their
 * string form, and translates between a shown description and its code. On initialise the map is
 * copied into fullMap, and map then refers to that same object, so additions and deletions made
 * through fullMap are seen by lookups through map. Each change rebuilds the combo box model from
 * the map's values.
 */
package uk.co.pellator.gui.view;

import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MetaDataComboBox extends DialogComboBox {
    @SuppressWarnings("unchecked")
    private Map map = new HashMap();
    @SuppressWarnings("unchecked")
    private Map fullMap = new HashMap();

    @SuppressWarnings("unchecked")
    public MetaDataComboBox(HashMap hashMap) {
        super();
        setKeyMap();
        initialise(hashMap);
    }

    private void setKeyMap() {
        // Binds Enter to no action in this combo box's own input map, so Enter is not taken by
        // the combo box and can reach the dialog instead. The look and feel's maps, which other
        // combo boxes share, are left alone.
        InputMap im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        im.put(enterKey, "none");
    }

    public void setReinitOnPopup() {
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @SuppressWarnings("unchecked")
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                try {
                    // A copy is passed because initialise clears fullMap before refilling it, and
                    // passing fullMap itself would empty the list.
                    initialise(new HashMap(fullMap));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    private void initialise(Map items) {
        fullMap.clear();
        fullMap.putAll(items);
        map = fullMap;
        setModel(map);
    }

    @SuppressWarnings({
            "unchecked", "serial" })
    private void setModel(Map items) {
        // Values whose toString results are equal compare as equal here, so only one of them is
        // kept in the list.
        SortedSet set = new TreeSet(new Comparator() {
            @Override
            public int compare(Object arg0,
                    Object arg1) {
                return arg0.toString().compareTo(arg1.toString());
            }
        });
        set.addAll(items.values());
        DefaultComboBoxModel model =
                new DefaultComboBoxModel(set.toArray());
        // A new DefaultComboBoxModel built from a non-empty array selects its first item, so every
        // add, delete or reset moves the selection to the first description.
        setModel(model);
    }

    public Collection getItems() {
        return fullMap.values();
    }

    @SuppressWarnings("unchecked")
    public void addNewItem(Object description,
            String code) {
        // An existing code has its description replaced.
        fullMap.put(code, description);
        setModel(fullMap);
    }

    public void deleteItem(String code) {
        fullMap.remove(code);
        setModel(fullMap);
    }

    public void reset() {
        setModel(fullMap);
    }

    @SuppressWarnings("unchecked")
    private String translateItem(Object item) {
        if (item == null) {
            return "";
        }
        Set entrySet = map.entrySet();
        Iterator it = entrySet.iterator();
        while (it.hasNext()) {
            Entry entry = (Entry) it.next();
            // This is a reverse lookup: the first entry whose description equals the item gives
            // the code, and if none matches, the item's own text is returned.
            if (entry.getValue().equals(item)) {
                return entry.getKey().toString();
            }
        }
        return String.valueOf(item);
    }

    public String getCodeAt(int position) {
        // Items are cast to String, so this needs String descriptions.
        return translateItem((String) getItemAt(position));
    }

    public String getSelectedCode() {
        Object item = getSelectedItem();
        return translateItem(item);
    }

    public boolean setSelectedCode(Object value) {
        // An unknown code passes null to setSelectedItem, which clears the selection, and the
        // method then returns false.
        Object item = map.get(value);
        setSelectedItem(item);
        if (item != null) {
            return true;
        } else {
            return false;
        }
    }

    public String getItemFor(String code) {
        return (String) map.get(code);
    }

    public Collection getKeys() {
        return fullMap.keySet();
    }
}
