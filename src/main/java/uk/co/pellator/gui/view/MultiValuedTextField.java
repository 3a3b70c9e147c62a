/*
 * Shows a list of strings as one read-only, unfocusable line with a "..." button beside it. Each
 * press of the button builds a new modal MultiValuedDialog, which reads the list through getValues
 * and stores the edited list back through setValues.
 */
package uk.co.pellator.gui.view;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class MultiValuedTextField extends JPanel {
	private JTextField textfield;
	private JButton button;
	private JDialog parent;
	private MultiValuedDialog dialog;
	/**
	 * Stays null until setValues is called; the dialog then starts from an empty list.
	 */
	private ArrayList<String> values;
	private String title;
	private String label;

	public MultiValuedTextField(JDialog parent, int width, String title,
			String label) {
		super();
		this.parent = parent;
		this.title = title;
		this.label = label;
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		textfield = new JTextField(width);
		textfield.setFocusable(false);
		textfield.setEditable(false);
		button = new JButton("...");
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showEditDialog();
			}
		});
		add(textfield);
		add(button);
	}

	/**
	 * values must not be null. Each value is followed by " | ", so ["a","b"] shows "a | b | ".
	 */
	public void setValues(ArrayList<String> values) {
		String value = "";
		for (String val : values) {
			value = value + val + " | ";
		}
		textfield.setText(value);
		this.values = values;
	}

	public ArrayList<String> getValues() {
		return values;
	}

	private void showEditDialog() {
		dialog = new MultiValuedDialog(parent, this, title, label);
		// The dialog is modal, so this call returns only after the dialog is closed.
		dialog.setVisible(true);
	}
}
