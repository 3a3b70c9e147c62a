/*
 * A modal dialog for editing an ordered list of strings that belongs to a MultiValuedTextField. It
 * starts from the text field's own list, or from a new empty one, and Add, Up, Down and Delete
 * change that list in place and redisplay it in the JList. Selecting a row records it in selected
 * and enables the move and delete buttons that apply to it. Done writes the list back through
 * setValues, which refreshes the text shown, then hides and disposes the dialog.
 */
package uk.co.pellator.gui.view;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MultiValuedDialog extends JDialog {
    private JTextField field;
    private JList list;
    private JButton up;
    private JButton down;
    private JButton add;
    private JButton remove;
    private JButton done;

    private MultiValuedTextField textfield;
    private ArrayList<String> values;
    private String selected;

    public MultiValuedDialog(JDialog parent, MultiValuedTextField textfield,
            String title, String msg) {
        super(parent, title);
        this.textfield = textfield;

        field = new JTextField(20);
        list = new JList();
        list.setVisibleRowCount(10);

        add = new JButton("Add");
        up = new JButton("Up");
        down = new JButton("Down");
        remove = new JButton("Delete");
        done = new JButton("Done");

        // Escape on any control clicks Done, so it keeps the edits made so far instead of
        // discarding them.
        EscapeKeyListener escapeKeyListener =
                new EscapeKeyListener(done);

        field.addKeyListener(escapeKeyListener);
        list.addKeyListener(escapeKeyListener);
        add.addKeyListener(escapeKeyListener);
        up.addKeyListener(escapeKeyListener);
        down.addKeyListener(escapeKeyListener);
        remove.addKeyListener(escapeKeyListener);
        done.addKeyListener(escapeKeyListener);

        getRootPane().setDefaultButton(done);
        // Because the dialog is modal, setVisible(true) blocks its caller until done hides it.
        setModal(true);

        ActionListener addAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addValue();
            }
        };

        add.addActionListener(addAction);
        // Enter in the text field fires this same listener, so typing a value and pressing Enter
        // adds it just as the Add button does.
        field.addActionListener(addAction);
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                selectValue();
            }
        });

        up.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveUp();
            }
        });

        down.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                moveDown();
            }
        });

        remove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeValue();
            }
        });

        done.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                done();
            }
        });

        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane
                .setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane
                .setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // getValues returns the text field's own list, not a copy, so the edits below change that
        // list directly.
        values = textfield.getValues();
        if (values == null) {
            values = new ArrayList<String>();
        }
        list.setListData(values.toArray());

        GridBagConstraints mainPanelGBC =
                new GridBagConstraints(0, 0, 1, 1, 1, 0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        WindowHelper.createTopFieldInsets(), 0, 0);

        Container mainPanel = getContentPane();
        mainPanel.setLayout(new GridBagLayout());

        mainPanel.add(new JLabel(msg), mainPanelGBC);
        mainPanelGBC.gridy++;
        mainPanel.add(field, mainPanelGBC);
        mainPanelGBC.gridy++;
        // The list takes ten grid rows and all the extra space; the buttons in column 1 then start
        // again at row 0, beside the label, the field and the list.
        mainPanelGBC.gridheight = 10;
        mainPanelGBC.weightx = 1;
        mainPanelGBC.weighty = 1;
        mainPanelGBC.fill = GridBagConstraints.BOTH;
        mainPanelGBC.insets = WindowHelper.createBottomFieldInsets();
        mainPanel.add(scrollPane, mainPanelGBC);

        mainPanelGBC.insets = WindowHelper.createFieldInsets();
        mainPanelGBC.weightx = 0;
        mainPanelGBC.weighty = 0;
        mainPanelGBC.gridheight = 1;
        mainPanelGBC.gridy = 0;
        mainPanelGBC.gridx = 1;
        mainPanelGBC.fill = GridBagConstraints.NONE;
        mainPanel.add(add, mainPanelGBC);
        mainPanelGBC.gridy++;
        mainPanel.add(up, mainPanelGBC);
        mainPanelGBC.gridy++;
        mainPanel.add(down, mainPanelGBC);
        mainPanelGBC.gridy++;
        mainPanel.add(remove, mainPanelGBC);
        mainPanelGBC.gridy++;
        // Done takes the remaining rows and sits at the bottom left of its area.
        mainPanelGBC.gridheight = GridBagConstraints.REMAINDER;
        mainPanelGBC.anchor = GridBagConstraints.SOUTHWEST;
        mainPanelGBC.insets = WindowHelper.createBottomFieldInsets();
        mainPanel.add(done, mainPanelGBC);
        pack();
        WindowHelper.centerDialog(this);
        textfield.requestFocus();
    }

    private void selectValue() {
        selected = (String) list.getSelectedValue();
        // Up is enabled only when the row is not the first, and Down only when it is not the last.
        // indexOf finds the first equal string, so with duplicate values the position of the first
        // copy is used.
        up.setEnabled(selected != null && values.indexOf(selected) > 0);
        down.setEnabled(selected != null
                && values.indexOf(selected) < values.size() - 1);
        remove.setEnabled(selected != null);
    }

    private void moveUp() {
        if (selected != null) {
            // For example, with [a, b, c] and c selected, where is 2; the removal gives [a, b],
            // and the insert at 1 gives [a, c, b].
            int where = values.indexOf(selected);
            if (where > 0) {
                values.remove(where);
                values.add(where - 1, selected);
                // Setting new list data resets the JList selection, which runs selectValue again
                // and updates selected and the buttons.
                list.setListData(values.toArray());
            }
        }
    }

    private void moveDown() {
        if (selected != null) {
            int where = values.indexOf(selected);
            if (where < values.size() - 1) {
                values.remove(where);
                values.add(where + 1, selected);
                list.setListData(values.toArray());
            }
        }

    }

    private void done() {
        // setValues stores this list back and rebuilds the displayed text from it.
        textfield.setValues(values);
        setVisible(false);
        dispose();
    }

    private void removeValue() {
        if (selected != null) {
            // Removes the first string equal to the selection.
            values.remove(selected);
            selected = null;
            list.setListData(values.toArray());
        }
    }

    private void addValue() {
        String value = field.getText();
        // Empty text is ignored; after a value is added, the field is cleared for the next one.
        if (value != null && value.length() > 0) {
            values.add(field.getText());
            list.setListData(values.toArray());
            field.setText(null);
        }
    }
}
