/*
 * Lets a user test a channel's now-playing settings, either in one go with Run, which calls
 * NowPlayingThread.getWebNowPlaying, or stage by stage with Step. initUrls turns the channel's
 * settings into an ordered schedule of keyed stages, and each Step press takes the next entry and
 * acts on its key prefix. The downloaded page stays in origFileStr while fileStr holds the text
 * remaining after each move, and the text area shows progress by locating fileStr inside
 * origFileStr. result carries the extracted text through the replace and remove stages. Restart
 * clears this state and starts a new pass over the same schedule.
 */
package uk.co.pellator.config.view;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.view.WindowHelper;
import uk.co.pellator.utils.HtmlUtils;
import uk.co.pellator.webfeedencoder.NowPlayingThread;

public class NowPlayingTestDialog extends JDialog
{
    private JTextArea area;

    private JScrollPane areaScroller;

    private JButton restartButton;

    private JButton runButton;

    private JButton stepButton;

    private JButton doneButton;

    private JLabel stepLabel;

    private JLabel resultLabel;

    /**
     * The channel whose now-playing URL and markers are tested; read by initUrls and by Run.
     */
    private WebChannel channel;

    private int step = -1;

    /**
     * Insertion order is the step order, and keys must be unique, which is why each start marker
     * gets a numbered key.
     */
    private LinkedHashMap<String, String> schedule = new LinkedHashMap<String, String>();

    private Iterator<Map.Entry<String, String>> scheduleItr;

    /**
     * The whole downloaded page, kept so the area can highlight how far fileStr has moved into it.
     */
    private String origFileStr;

    private String fileStr;

    /**
     * Now-playing text taken by the extract stage and then changed by the replace and remove
     * stages.
     */
    private String result;

    public NowPlayingTestDialog(final JDialog owner, final WebChannel channel)
    {
        super(owner, "Now playing test");

        this.channel = channel;
        area = new JTextArea(80, 80);
        area.setWrapStyleWord(true);
        area.setLineWrap(true);
        stepButton = new JButton("Step");
        restartButton = new JButton("Restart");
        runButton = new JButton("Run");
        doneButton = new JButton("Done");
        stepLabel = new JLabel("");
        resultLabel = new JLabel("");

        restartButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                restart();
            }
        });

        runButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                run();
            }
        });

        stepButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                step();
            }
        });

        doneButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                done();
            }
        });

        areaScroller = new JScrollPane(area);
        areaScroller.setPreferredSize(new Dimension(600, 500));
        areaScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, WindowHelper.createTopFieldInsets(), 0, 0);
        JPanel buttonPanel =
                WindowHelper.createButtonPanel(stepButton, restartButton, runButton, null, null, doneButton);

        Container contentPane = getContentPane();

        contentPane.setLayout(new GridBagLayout());

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        contentPane.add(stepLabel, constraints);

        constraints.insets = WindowHelper.createFieldInsets();
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        contentPane.add(areaScroller, constraints);

        constraints.gridy++;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = WindowHelper.createFieldInsets();
        contentPane.add(resultLabel, constraints);

        constraints.gridy++;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = WindowHelper.createBottomFieldInsets();
        contentPane.add(buttonPanel, constraints);

        getRootPane().setDefaultButton(doneButton);
        pack();
        WindowHelper.centerDialog(this);
        // The schedule and its iterator must exist before any Step press.
        initUrls();
        reset();
    }

    /**
     * Builds the stages in order: load, one move per start marker, extract up to the stop marker,
     * move past it, replace the separator, remove HTML. With two start markers that makes seven
     * entries. The extract and stop stages both use the stop marker.
     */
    private void initUrls()
    {
        schedule.put("LOAD", channel.getNowPlayingUrl());
        int s = 0;
        for (String start: channel.getNowPlayingStart()) {
            schedule.put("START now playing text move "+(s+1), start);
            s++;
        }
        schedule.put("EXTRACT now playing text", channel.getNowPlayingStop());
        schedule.put("STOP now playing text", channel.getNowPlayingStop());
        schedule.put("REPLACE", channel.getNowPlayingSeparator());
        schedule.put("REMOVE", "");
        scheduleItr = schedule.entrySet().iterator();
    }

    private void done()
    {
        setVisible(false);
        dispose();
    }

    /**
     * Only rewinds the iterator and re-enables Step; the schedule built at construction is reused.
     */
    private void restart()
    {
        reset();
        scheduleItr = schedule.entrySet().iterator();
        stepButton.setEnabled(true);
    }

    /**
     * Runs the full grabber separately from the step schedule and its iterator; any failure is
     * reported in the step label.
     */
    private void run()
    {
        try {
            reset();
            stepLabel.setText("Running Now Playing grabber for "+channel.getCallSign());
            String nowPlaying = NowPlayingThread.getWebNowPlaying(channel);
            resultLabel.setText(nowPlaying);
            stepLabel.setText("Now Playing grabber complete for "+channel.getCallSign());
        } catch(Exception e) {
        	e.printStackTrace();
            stepLabel.setText("Now Playing grabber failed "+e.getMessage());
        }
    }

    private void reset()
    {
        result = null;
        fileStr = null;
        origFileStr = null;
        resultLabel.setText("");
        stepLabel.setText("Select 'Step' or 'Run'");
        area.setText("");
    }

    /**
     * Each call consumes one schedule entry. The Step button is disabled after the remove stage or
     * at end of file, so the iterator is not read past its end until Restart.
     */
    private void step()
    {
        Map.Entry<String, String> entry = scheduleItr.next();
        String key = entry.getKey();
        String value = entry.getValue();
        if (key.equals("LOAD")) {
            stepLabel.setText("Loading "+value);
            try {
                // On failure fileStr becomes null, so the next Step press stops at end of file.
                fileStr = HtmlUtils.downloadFileString(value);
                origFileStr = fileStr;
                area.setText(fileStr);
                stepLabel.setText("Loaded "+value);
            } catch(Exception e) {
            	e.printStackTrace();
                fileStr = null;
                stepLabel.setText("Failed to load "+value);
            }
            return;
        }
        // fileStr is null once a move found nothing or the download failed; every later stage
        // stops here.
        if (fileStr == null) {
        	endOfFile();
        	return;
        }
        if (key.startsWith("EXTRACT")) {
            if (fileStr == null) {
            	endOfFile();
            	return;
            }
            String extract = HtmlUtils.extractTo(value, fileStr);
            // Highlights the extracted text starting where the remaining text begins in the page,
            // found as the first occurrence of fileStr in origFileStr.
            area.select(origFileStr.indexOf(fileStr), origFileStr.indexOf(fileStr) + extract.length());
            area.requestFocus();
            String name = key.replace("EXTRACT ", "");
            stepLabel.setText("Extracted "+name+"='"+extract+"'");
            result = extract;
            resultLabel.setText(result);
            return;
        }

        if (key.startsWith("REPLACE")) {
            stepLabel.setText("Replacing separator text");
            if (value == null) {
                return;
            }
            if (value.equals("")) {
                return;
            }
            // replaceFirst treats the separator as a regular expression and puts a ^ marker in
            // place of its first match, so "Song<br>Artist" with separator "<br>" becomes
            // "Song^Artist". The remove stage later turns the marker into " - ".
            result = result.replaceFirst(value, "^");
            resultLabel.setText(result);
            return;
        }

        if (key.startsWith("REMOVE")) {
            stepLabel.setText("Removing HTML tags");
            result = HtmlUtils.removeHtml(result);
            result = result.replace("^", " - ");
            resultLabel.setText(result);
            stepButton.setEnabled(false);
            return;
        }

        // The remaining keys are START and STOP stages, which move fileStr past their marker;
        // "STOP now playing text" is shown as "end of now playing text".
        fileStr = HtmlUtils.moveTo(value, fileStr);
        String name = key.replace("START ", "").replace("STOP ", "end of ");
        stepLabel.setText("Moved to "+name);
        if (fileStr == null) {
        	endOfFile();
        	return;
        }
        // Highlights everything already passed, from the start of the page to where the remaining
        // text begins.
        area.select(0, origFileStr.indexOf(fileStr));
        area.requestFocus();
    }

	/**
	 * Used when a move finds nothing or no page was loaded.
	 */
	private void endOfFile() {
		stepLabel.setText("Reached end of file");		
		// REMOVE, the last entry, is not reached now, so Step stops here until a restart
		stepButton.setEnabled(false);
	}
}
