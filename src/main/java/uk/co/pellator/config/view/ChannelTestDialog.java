/*
 * Runs a test of one channel through ConfigModel and shows its progress. start asks the model to
 * begin, sets the shared running flag and starts a background thread that queues getResults on the
 * event thread every five seconds. stop clears the flag, asks the model to stop and reads the
 * results one last time. getResults copies the model's result text into the result label and
 * appends each named log to the text area in the tab with the same title. done stops a running
 * test before hiding and disposing the dialog, and both the Done button and closing the window
 * lead there.
 */
package uk.co.pellator.config.view;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.view.WindowHelper;

/**
 * Test a channel in the Configuration domain and report the results.
 * 
 */
public class ChannelTestDialog extends JDialog {

    /** The tabs holding the test logs. */
    private JTabbedPane tabbedPane;
    
    /**
     * Text area for the Encoder tab; area2 and area3 hold the logs of the other two tabs.
     */
    private JTextArea area;
    private JScrollPane areaScroller;
    
    private JTextArea area2;
    private JScrollPane areaScroller2;
    
    private JTextArea area3;
    private JScrollPane areaScroller3;
    
    /** Button to cancel the test. */
    private JButton stopButton;

    /** Button to start the test. */
    private JButton startButton;

    /** Button to exit the dialog. */
    private JButton doneButton;

    /** The start label. */
    private JLabel stepLabel;
    
    /** The result label. */
    private JLabel resultLabel;
    
    /**
     * Written on the event thread by start and stop and read by the polling thread, which is why
     * it is volatile; the poll loop ends once it reads false.
     */
    private volatile boolean running;
    
    private WebChannel channel;
    
    private ConfigModel model;
    /**
     * Construct the test channel dialog is the given model.
     * 
     * @param configDialog
     *            the dialog to attach this dialog to.
     * @param channel
     *            the channel to test.
     * @param model
     *            the model to use to test the channel.
     */
    public ChannelTestDialog(final JDialog configDialog,
            final WebChannel channel, final ConfigModel model) {
        super(configDialog, "Channel test");
        this.channel = channel;
        this.model = model;
        // The area is eighty rows by eighty columns, but the scroll pane's preferred size of 600
        // by 500 sets the visible area. Lines wrap at word breaks, and the user cannot edit the
        // log.
        area = new JTextArea(80 ,80);
        area.setWrapStyleWord(true);
        area.setLineWrap(true);
        area.setEditable(false);
        area2 = new JTextArea(80 ,80);
        area2.setWrapStyleWord(true);
        area2.setLineWrap(true);
        area2.setEditable(false);
        area3 = new JTextArea(80 ,80);
        area3.setWrapStyleWord(true);
        area3.setLineWrap(true);
        area3.setEditable(false);
        stopButton = new JButton("Stop");
        // Stop is enabled only while a test runs; start and stop swap the two buttons' states when
        // they succeed.
        stopButton.setEnabled(false);
        startButton = new JButton("Start");
        doneButton = new JButton("Done");
        resultLabel = new JLabel("");
        stepLabel = new JLabel("Press 'Start' to begin test");
        stopButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
            	stop();
            	// This replaces whatever message stop left on the step label, including a failure
            	// message.
            	stepLabel.setText("Press 'Start' to begin test");
            }
            
        });
        startButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
            	start();
            }
            
        });
        doneButton.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
            	done();
            }
            
        });
        areaScroller = new JScrollPane(area);
        areaScroller.setPreferredSize(new Dimension(600, 500));
        areaScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        areaScroller2 = new JScrollPane(area2);
        areaScroller2.setPreferredSize(new Dimension(600, 500));
        areaScroller2.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        areaScroller3 = new JScrollPane(area3);
        areaScroller3.setPreferredSize(new Dimension(600, 500));
        areaScroller3.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		//Create a tabbed pane
		tabbedPane = new JTabbedPane();
		// The tab titles are also the log names that getResults looks up in the model's log map,
		// so renaming a tab changes which log it shows.
		tabbedPane.add("Encoder", areaScroller);
		tabbedPane.add("Save to mp3", areaScroller2);
		tabbedPane.add("Stream to mpeg", areaScroller3);

        // These starting values are overwritten field by field below before each add.
        final GridBagConstraints gdc =
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        WindowHelper.createTopFieldInsets(), 0, 0);

        final JPanel buttonPanel =
                WindowHelper.createButtonPanel(startButton, stopButton, null,
                		null, doneButton);

        final Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());

        gdc.gridx = 0;
        gdc.gridy = 0;
        gdc.weightx = 0.0;
        gdc.weighty = 0.0;
        gdc.fill = GridBagConstraints.HORIZONTAL;
        pane.add(stepLabel, gdc);
        
        gdc.gridy++;
        gdc.insets = WindowHelper.createFieldInsets();
        gdc.weightx = 1.0;
        gdc.weighty = 1.0;
        gdc.fill = GridBagConstraints.BOTH;
        // Only the tabbed pane has weight, so it takes all extra space when the dialog grows while
        // the labels and buttons keep their heights.
        pane.add(tabbedPane, gdc);

        gdc.gridy++;
        gdc.weighty = 0.0;
        gdc.fill = GridBagConstraints.HORIZONTAL;
        gdc.insets = WindowHelper.createFieldInsets();
        pane.add(this.resultLabel, gdc);

        gdc.gridy++;
        gdc.weighty = 0.0;
        gdc.fill = GridBagConstraints.HORIZONTAL;
        gdc.insets = WindowHelper.createBottomFieldInsets();
        pane.add(buttonPanel, gdc);

        // Pressing Enter closes the dialog, stopping any running test, and so does closing the
        // window.
        getRootPane().setDefaultButton(doneButton);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                done();
            }
        });
        this.pack();
        WindowHelper.centerDialog(this);
    }

    private void done() {
        // stopTest is called only while a test runs, so closing an idle dialog does not touch the
        // model.
        if (running) {
            stop();
        }
        //
        // Exit from the dialog.
        //
        setVisible(false);
        this.dispose();
    }

    private void stop() {
    	try {
    		// The flag is cleared before stopTest, so the polling thread ends even if stopping
    		// throws; the buttons are re-enabled only when stopping succeeds.
    		running = false;
	        this.stepLabel.setText("Stopping test of "+channel.getCallSign());
	    	model.stopTest();
	        // Reads the results once more so the last log lines and the result appear after
	        // stopping.
	        getResults();
	        this.startButton.setEnabled(true);
	        this.stopButton.setEnabled(false);
    	}
    	catch (Exception e) {
	        this.stepLabel.setText("Test of "+channel.getCallSign()+" failed to stop: "+
	        		e.getMessage());
    	}
    }
    
    private void start() {
    	try {
    		// The text areas are cleared only here, so getResults keeps appending to them until
    		// the next start.
    		this.area.setText("");
    		this.area2.setText("");
    		this.area3.setText("");
	        this.stepLabel.setText("Starting test of "+channel.getCallSign());
	    	model.startTest(this.channel);
	        // running is set only after startTest returns; if startTest throws, no polling thread
	        // starts and the buttons keep their states.
	        running = true;
	        
	        final Runnable pollTask = new Runnable() {
	            public void run() {
	                // Poll the results until the test is stopped
	                while (running) {
	                    // Sleep for 5 seconds
	                    try {
	                        // The flag is checked only before each sleep, so after stop the thread
	                        // may still be asleep and queue one more getResults up to five seconds
	                        // later before it ends. An interrupt only cuts a sleep short.
	                        Thread.sleep(5000);
	                    } catch (InterruptedException shouldntHappen) {
	                    }
	                    // the labels and text areas are changed on the event thread
	                    SwingUtilities.invokeLater(new Runnable() {
	                        public void run() {
	                            getResults();
	                        }
	                    });
	                }
	            }
	        };
	
	        // run the runnable
	        new Thread(pollTask).start();
	        this.startButton.setEnabled(false);
	        this.stopButton.setEnabled(true);
    	}
    	catch (Exception e) {
	        this.stepLabel.setText("Test of "+channel.getCallSign()+" failed to start: "+
	        		e.getMessage());
    	}
    }
    
    private void getResults() {
    	String result = model.getTestResult();
        resultLabel.setText(result);
    	HashMap<String, ArrayList<String>> logs = model.getTestLog();
    	// Loops over the three tabs made in the constructor; the casts depend on each tab being a
    	// scroll pane whose view is a text area.
    	for (int i=0; i<3; i++) {
    		String logName = this.tabbedPane.getTitleAt(i);
			JScrollPane nextPane = (JScrollPane)this.tabbedPane.getComponentAt(i);
			JViewport viewport = nextPane.getViewport();
			JTextArea area = (JTextArea)viewport.getView();
    		// A log missing from the map leaves its tab unchanged. Each line is appended after a
    		// newline, so the text begins with an empty line.
    		ArrayList<String> log = logs.get(logName);
    		if (log!=null) {
	    		for (String logLine : log) {
	    			area.append("\n"+logLine);
	    		}
    		}
    	}
    }
    
}
