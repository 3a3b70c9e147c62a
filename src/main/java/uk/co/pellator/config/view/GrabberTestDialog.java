/*
 * Lets a user walk a channel's scraping schedule one step at a time over its listings pages, or
 * run the whole grabber at once, and view the programmes in a table. initUrls builds the page URLs
 * and an ordered map of START, EXTRACT, STOP and REPEAT steps from the channel's token settings.
 * step() takes the next entry from a shared iterator and either moves through the current page
 * text or extracts a field from it. Each REPEAT turns the collected fields into a programme.
 * loadDay() fetches a day's page into a temp-file cache after reset() rewinds the iterator and
 * clears the partial fields, and the day buttons change the day index and reload.
 */
package uk.co.pellator.config.view;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.view.WindowHelper;
import uk.co.pellator.utils.HtmlUtils;
import uk.co.pellator.webepggrabber.Grabber;
import uk.co.pellator.webepggrabber.GrabberGeneric;

import xmltv.ObjectFactory;
import xmltv.Programme;

/**
 * Dialog for stepping through a channel's grabber schedule against the
 * downloaded listings pages.
 */
public class GrabberTestDialog extends JDialog {
	private JTextArea area;
	private JTable table;
	private JButton stepButton;
	private JButton nextDayButton;
	private JButton prevDayButton;
	private JButton restartDayButton;
	private JButton runButton;
	private JButton doneButton;
	private JLabel stepLabel;
	private WebChannel channel;
	private GrabberGeneric gen;
	private ArrayList<String> urls;
	private int day;
	private int step;
	private LinkedHashMap<String, String> schedule;
	/**
	 * Position in the schedule map; step() advances it, while REPEAT and reset() replace it with a
	 * fresh iterator.
	 */
	private Iterator itr;
	/**
	 * Whole text of the page shown in the area; fileStr is the text left after the last move, and
	 * where it is found in this string gives the highlighted range.
	 */
	private String origFileStr;
	private String fileStr;
	private JScrollPane areaScroller;
	private GrabberTestTableModel tmodel;
	private ObjectFactory fact;
	/**
	 * Programmes built on each REPEAT for the current page, ordered by their Date key and cleared
	 * by reset().
	 */
	private TreeMap<Date, Programme> programmes;
	private String time;
	private String end;
	private String title;
	private String desc;
	private String descurl;
	/**
	 * Main page strings kept while a description page is shown; null when no description page is
	 * loaded.
	 */
	private String savedFileStr;
	private String savedOrigFileStr;
	private String tmpDir;
	/**
	 * Puts today's date in cache file names, so a cached page is reused only on the day it was
	 * fetched.
	 */
	private SimpleDateFormat format;

	public GrabberTestDialog(JDialog parent, WebChannel channel) {
		super(parent, "Grabber test");
		gen = new GrabberGeneric();
		fact = new ObjectFactory();
		tmpDir = System.getProperty("java.io.tmpdir");
		format = new SimpleDateFormat("dd_MMM_yyyy");

		Grabber.setLogger(ConfigTool.logger);
		urls = new ArrayList<String>();
		// Starts at -1 so the nextDay() click at the end of the constructor loads day 0.
		day = -1;
		step = -1;
		programmes = new TreeMap<Date, Programme>();
		schedule = new LinkedHashMap<String, String>();
		this.channel = channel;
		area = new JTextArea(80, 80);
		area.setWrapStyleWord(true);
		area.setLineWrap(true);
		table = new JTable();
		stepButton = new JButton("Step");
		restartDayButton = new JButton("Restart day");
		prevDayButton = new JButton("Prev day");
		nextDayButton = new JButton("Next day");
		runButton = new JButton("Run");
		doneButton = new JButton("Done");
		stepLabel = new JLabel("");
		
		tmodel = new GrabberTestTableModel();
		table.setModel(tmodel);
		
		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				run();
			}
		});
		nextDayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				nextDay();
			}
		});
		prevDayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				prevDay();
			}
		});
		restartDayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				restartDay();
			}
		});
		stepButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				step();
			}
		});
		doneButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				done();
			}
		});
		areaScroller = new JScrollPane(area);
		areaScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		JScrollPane tableScroller = new JScrollPane(table);
		GridBagConstraints constraints =
			new GridBagConstraints(
					0,
					0,
					1,
					1,
					1.0,
					1.0,
					GridBagConstraints.WEST,
					GridBagConstraints.BOTH,
					WindowHelper.createTopFieldInsets(),
					0,
					0);
		final JSplitPane splitPanel =
				new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPanel.setPreferredSize(new Dimension(600, 500));
		splitPanel.add(areaScroller);
		splitPanel.add(tableScroller);
		// Deferred because a proportional divider location only takes effect once the split pane
		// has a size.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				splitPanel.setDividerLocation(0.7);
			}
		});

		JPanel buttonPanel =
			WindowHelper.createButtonPanel(stepButton, restartDayButton, prevDayButton, nextDayButton, runButton, null, null, doneButton);
		Container pane = getContentPane();
		pane.setLayout(new GridBagLayout());
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		pane.add(stepLabel, constraints);
		constraints.insets = WindowHelper.createFieldInsets();
		++constraints.gridy;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		pane.add(splitPanel, constraints);
		++constraints.gridy;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = WindowHelper.createBottomFieldInsets();
		pane.add(buttonPanel, constraints);
		getRootPane().setDefaultButton(doneButton);
		pack();
		WindowHelper.centerDialog(this);
		initUrls();
		// Loads the first page through the same path as the Next day button.
		nextDayButton.doClick();
	}

	/**
	 * Uses the week URL alone if set, else seven day URLs, then adds each schedule-start step and,
	 * for each of the five token slots that has a type, its moves, an EXTRACT and a STOP sharing
	 * the stop token, ending with REPEAT.
	 */
	private void initUrls() {
		if (channel.getWeekUrl() != null && !channel.getWeekUrl().isEmpty()) {
			urls.add(channel.getWeekUrl());
		} else {
			for (int i = 0; i < 7; i++) {
				String url = gen.formatDayUrl(i, channel);
				urls.add(url);
			}
		}
		int schedinc = 0;
		for(String value : channel.getScheduleStart()) {
			schedule.put("START schedule " + schedinc, value);
			++schedinc;
		}
		// REPEAT stores how many schedule-start steps to skip when looping; e.g. two start tokens
		// give REPEAT "2", so each later programme begins at the first token move.
		int repindex = schedinc;
		for(int i = 0; i < 5; i++) {
			String type = channel.getTokenType(i);
			if (type != null && !type.isEmpty()) {
				ArrayList<String> moveToList = channel.getTokenStart(i);
				String extract = channel.getTokenStop(i);
				int j = 0;
				for(String moveTo : moveToList) {
					schedule.put("START " + type + " move " + (j+1), moveTo);
					j++;
				}
				schedule.put("EXTRACT " + type, extract);
				// STOP moves past the text just extracted, using the same stop token as EXTRACT.
				schedule.put("STOP " + type, extract);
			}
		}
		schedule.put("REPEAT", String.valueOf(repindex));
		itr = schedule.entrySet().iterator();
	}

	private void done() {
		setVisible(false);
		dispose();
	}

	private void run() {
		try {
			// Clears stepping state so the table shows only this run's programmes.
			reset();
			
			stepLabel.setText( "Running EPG grabber for " + channel.getCallSign());
			List<Programme> programmes = gen.getProgrammes(fact, channel);
			tmodel.setProgrammes(programmes);
			stepLabel.setText("EPG grabber complete for " + channel.getCallSign());
		} catch (Exception e) {
			e.printStackTrace();
			stepLabel.setText("EPG grabber failed "+ e.getMessage());
		}
	}
	
	/**
	 * Sets the page strings to null, so Step reaches endOfFile at once unless a page is loaded
	 * afterwards; the iterator restarts at the schedule-start steps.
	 */
	private void reset() {
		programmes.clear();

		savedOrigFileStr = null;
		savedFileStr = null;
		fileStr = null;
		origFileStr = null;
		time = null;
		end = null;
		title = null;
		desc = null;
		descurl = null;

		tmodel.clear();

		itr = schedule.entrySet().iterator();
	}
	private void restartDay() {
		reset();
		if (day < urls.size()) {
			loadDay();
		} else {
			stepLabel.setText("No further pages to load");
		}
	}
	private void prevDay() {
		try {
			// nextDay() does not cap day, so after clicks past the last page each Prev day click
			// steps back one index and may still be out of range.
			if (day > 0) {
				day--;
				if (day < urls.size()) {
					loadDay();
				} else {
					stepLabel.setText("No further pages to load");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void nextDay() {
		try {
			++day;
			if (day < urls.size()) {
				loadDay();
			} else {
				stepLabel.setText("No further pages to load");
			}
			stepButton.setEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadDay() {
		reset();
		// a day loaded again, by Restart day or Prev day, can be stepped through after endOfFile
		stepButton.setEnabled(true);
		// The name joins the call sign, today's date and the day index, e.g. day 2 gives
		// "<callsign><dd_MMM_yyyy>_2.html" in the temp directory; an existing file is read without
		// downloading.
		File cached = new File(tmpDir + File.separator + channel.getCallSign() + format.format(new Date()) + "_" + day + ".html");
		stepLabel.setText("Loading day " + day + " " + urls.get(day));
		try {
			if (!cached.exists()) {
				HtmlUtils.downloadFile(new URL(urls.get(day)), cached.getAbsolutePath());
			}
			origFileStr = HtmlUtils.getFileString(cached.getAbsolutePath());
			fileStr = origFileStr;
			area.setText(origFileStr);
			stepLabel.setText("Loaded day " + day + " " + urls.get(day));
		} catch (Exception e) {
			// Empty strings rather than null, so step() does not stop at its null check and the
			// moves run against an empty page.
			fileStr = "";
			origFileStr = "";
			stepLabel.setText(
				"Failed to load day "
					+ day
					+ " "
					+ urls.get(day));
		}
		// Queued after setText so the view returns to the top once the new text is in place.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				area.setCaretPosition(0);
				areaScroller.getVerticalScrollBar().setValue(0);
			}
		});
	}
	
	private void step() {
		// fileStr is null after reset() without a page load, or after a move returned null.
		if (fileStr == null) {
			endOfFile();
			return;
		}

		Map.Entry ent = (Map.Entry) itr.next();
		String key = (String) ent.getKey();
		String value = (String) ent.getValue();
		// REPEAT ends one programme: the fields gathered so far are added for this day's date, the
		// table is redrawn from the sorted map, and the iterator is rebuilt and advanced past the
		// schedule-start steps.
		if (key.startsWith("REPEAT")) {
			Date dayDate = gen.getDayDate(channel, day);
			gen.addProgramme(fact, channel, dayDate, time, end, title, desc, programmes);
			tmodel.setProgrammes(new ArrayList<Programme> (programmes.values()));
			stepLabel.setText("Next programme");
			itr = schedule.entrySet().iterator();
			int repeat = Integer.parseInt(value);
			for(int i = 0; i < repeat; i++) {
				itr.next();
			}
			time = null;
			end = null;
			title = null;
			desc = null;
			descurl = null;
			// Performs the next step at once, so a REPEAT never needs a click of its own.
			stepButton.doClick();
			return;
		}
		if (key.startsWith("EXTRACT")) {
			if (fileStr == null) {
				endOfFile();
				return;
			}
			String extracted = HtmlUtils.extractTo(value, fileStr);
			// The selection starts where the remaining text is found in the full page and spans
			// the extracted length.
			area.select(origFileStr.indexOf(fileStr), origFileStr.indexOf(fileStr)+extracted.length());
			area.requestFocus();
			// The description URL keeps its markup for fetching later; every other field has HTML
			// removed.
			if (!key.endsWith("descriptionurl")) {
				extracted = HtmlUtils.removeHtml(extracted);
			}
			String field = key.replace("EXTRACT ", "");
			stepLabel.setText(
					"Extracted " + field + "='" + extracted + "'");
			// Fields other than these five are only shown in the label.
			if (field.equals("starttime")) {time = extracted;}
			if (field.equals("stoptime")) {end = extracted;}
			if (field.equals("title")) {title = extracted;}
			if (field.equals("description")) {desc = extracted;}
			if (field.equals("descriptionurl")) {descurl = extracted;}
			return;
		}
		fileStr = HtmlUtils.moveTo(value, fileStr);
		// e.g. "START title move 1" shows "title move 1" and "STOP title" shows "end of title".
		String action = key.replace("START ","").replace("STOP ", "end of ");
		stepLabel.setText("Moved to " + action);
		if (fileStr == null) {
			endOfFile();
			return;
		}
		// Highlights everything consumed so far, from the page start up to the remaining text.
		area.select(0, origFileStr.indexOf(fileStr));
		area.requestFocus();

		// After the description URL the main page is set aside and the description page becomes
		// the text later steps move through; the one cache file is downloaded again for each
		// programme.
		if (key.equals("STOP descriptionurl")) {
			File cached = new File(tmpDir + File.separator + channel.getCallSign() + format.format(new Date()) + "_desc.html");
			try {
				descurl = gen.fixRelativeUrl(channel, descurl);
				HtmlUtils.downloadFile(new URL(descurl), cached.getAbsolutePath());
				savedOrigFileStr = origFileStr;
				savedFileStr = fileStr;
				origFileStr = HtmlUtils.getFileString(
						cached.getAbsolutePath());
				fileStr = origFileStr;
				area.setText(fileStr);
				stepLabel.setText(
						"Loaded description "
							+ descurl);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						area.setCaretPosition(0);
						areaScroller.getVerticalScrollBar().setValue(0);
					}
				});
			} catch (Exception e) {
				// On failure the partial programme is dropped and the main page stays loaded, so
				// stepping carries on there.
				stepLabel.setText(
						"Failed to load description "
							+ descurl);
				e.printStackTrace();
				time = null;
				end = null;
				title = null;
				desc = null;
				descurl = null;
				return;
			}
		}
		
		// Ending the description switches back to the saved main page at the position it had
		// before the description page was loaded.
		if (key.equals("STOP description")) {
			if (savedOrigFileStr != null) {
				fileStr = savedFileStr;
				origFileStr = savedOrigFileStr;
				savedOrigFileStr = null;
				savedFileStr = null;
				area.setText(origFileStr);
				area.select(0, origFileStr.indexOf(fileStr));
				area.requestFocus();
			}
		}
		
	}

	private void endOfFile() {
		// Step stays disabled until a day is loaded again, and clearing the fields keeps a
		// half-read programme out of any later REPEAT.
		stepButton.setEnabled(false);
		stepLabel.setText("Reached end of file");
		time = null;
		end = null;
		title = null;
		desc = null;
		descurl = null;
	}


}
