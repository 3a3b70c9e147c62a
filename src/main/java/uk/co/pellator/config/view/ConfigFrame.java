/*
 * Builds the main configuration window and keeps its actions enabled to match what the user has
 * selected and whether the encoder and SageTV are running. The constructor creates one model, the
 * lineup and channel panels and all the actions. It wires them so that the model, the actions and
 * the panels report back to this frame through its listener methods. Each of those callbacks
 * updates a few selection or running-state fields and then calls setClientState. That method
 * recomputes every action's enabled flag, the two status messages and the window title from those
 * fields. Making the frame visible also triggers the open-lineup action.
 */
package uk.co.pellator.config.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.actions.AddChannelAction;
import uk.co.pellator.config.actions.AddLineupChannelAction;
import uk.co.pellator.config.actions.ChannelListener;
import uk.co.pellator.config.actions.DeleteChannelAction;
import uk.co.pellator.config.actions.DeleteLineupChannelAction;
import uk.co.pellator.config.actions.EditChannelAction;
import uk.co.pellator.config.actions.EncoderListener;
import uk.co.pellator.config.actions.LineupChannelListener;
import uk.co.pellator.config.actions.MoveDownLineupChannelAction;
import uk.co.pellator.config.actions.MoveUpLineupChannelAction;
import uk.co.pellator.config.actions.OpenLineupAction;
import uk.co.pellator.config.actions.RemoveLineupAction;
import uk.co.pellator.config.actions.SageTVListener;
import uk.co.pellator.config.actions.SendLineupAction;
import uk.co.pellator.config.actions.StartEncoderAction;
import uk.co.pellator.config.actions.StopEncoderAction;
import uk.co.pellator.config.actions.UpdateChannelEpgAction;
import uk.co.pellator.config.actions.UpdateLineupEpgAction;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.actions.ExitAction;
import uk.co.pellator.gui.actions.HelpAction;
import uk.co.pellator.gui.view.ResourceHelper;
import uk.co.pellator.gui.view.StatusPanel;
import uk.co.pellator.gui.view.WindowClosingListener;
import uk.co.pellator.gui.view.WindowHelper;

/**
 * The frame listens to the model, the actions and both panels, so every change in selection or
 * running state ends in a call to setClientState.
 */
public final class ConfigFrame extends JFrame implements EncoderListener,
		SageTVListener, ChannelSelectionListener,
		LineupChannelSelectionListener, ChannelListener, LineupChannelListener {
	/**
	 * These labels, mnemonics and names are looked up once from the resource bundle when the class
	 * loads.
	 */
	private static final String COMPANY_LOGO = ResourceHelper
			.getString("company.logo"); //$NON-NLS-1$
	/**
	 * The constructor uses this 700 by 440 size as both the initial and the minimum size, so the
	 * window can grow but never shrink below it.
	 */
	private static final int INITIAL_CLIENT_WIDTH = 700;
	private static final int INITIAL_CLIENT_HEIGHT = 440;
	private static final String APPLICATION = ResourceHelper
			.getString("config.gui.name"); //$NON-NLS-1$
	private static final String USERGUIDE_HTML = ResourceHelper
			.getString("config.userguide"); //$NON-NLS-1$
	private static final String COMPANY = ResourceHelper
			.getString("company.name"); //$NON-NLS-1$
	private static final String FILE_MENU_LABEL = ResourceHelper
			.getString("config.gui.menu.file.label"); //$NON-NLS-1$
	private static final String EDIT_MENU_LABEL = ResourceHelper
			.getString("config.gui.menu.edit.label"); //$NON-NLS-1$
	private static final String CONTROL_TAB_LABEL = ResourceHelper
			.getString("config.gui.tabs.control.label"); //$NON-NLS-1$
	private static final String LINEUP_TAB_LABEL = ResourceHelper
			.getString("config.gui.tabs.lineup.label"); //$NON-NLS-1$
	private static final String CHANNEL_TAB_LABEL = ResourceHelper
			.getString("config.gui.tabs.channels.label"); //$NON-NLS-1$
	private static final String ACTIONS_MENU_LABEL = ResourceHelper
			.getString("config.gui.actionmenu"); //$NON-NLS-1$
	private static final String HELP_MENU_LABEL = ResourceHelper
			.getString("config.gui.menu.help.label"); //$NON-NLS-1$
	private static final int FILE_MENU_MNEMONIC = ResourceHelper
			.getMnemonic("config.gui.menu.file.mnemonic"); //$NON-NLS-1$
	private static final int EDIT_MENU_MNEMONIC = ResourceHelper
			.getMnemonic("config.gui.menu.edit.mnemonic"); //$NON-NLS-1$
	private static final int ACTIONS_MENU_MNEMONIC = ResourceHelper
			.getMnemonic("config.gui.actionmenu.mnemonic"); //$NON-NLS-1$
	private static final int HELP_MENU_MNEMONIC = ResourceHelper
			.getMnemonic("config.gui.menu.help.mnemonic"); //$NON-NLS-1$
	private static final String SELECTED_MSG = ResourceHelper
			.getString("config.gui.selected.msg"); //$NON-NLS-1$
	private static final String NOTSELECTED_MSG = ResourceHelper
			.getString("config.gui.notselected.msg"); //$NON-NLS-1$

	/**
	 * Each action is shared by the toolbar, the menus and in some cases a popup, so one setEnabled
	 * call updates every button and item bound to it.
	 */
	private OpenLineupAction openLineupAction;
	private StartEncoderAction startEncoderAction;
	private StopEncoderAction stopEncoderAction;
	private UpdateChannelEpgAction updateChannelEpgAction;
	private UpdateLineupEpgAction updateLineupEpgAction;
	private SendLineupAction sendLineupAction;
	private RemoveLineupAction removeLineupAction;
	private AddLineupChannelAction addLineupChannelAction;
	private DeleteLineupChannelAction deleteLineupChannelAction;
	private MoveUpLineupChannelAction moveUpLineupChannelAction;
	private MoveDownLineupChannelAction moveDownLineupChannelAction;
	private AddChannelAction addChannelAction;
	private EditChannelAction editChannelAction;
	private DeleteChannelAction deleteChannelAction;
	private final ExitAction exitAction;
	private final HelpAction helpAction;
	private final StatusPanel encoderStatusPanel;
	private final StatusPanel sagetvStatusPanel;
	/**
	 * A single model instance is passed to both panels and to every lineup, channel and encoder
	 * action.
	 */
	private final ConfigModel configModel;
	private JTabbedPane tabbedPane;
	/**
	 * Holds the channel chosen on the channels tab, or null when none is selected; the edit,
	 * delete and add-to-lineup conditions depend on it.
	 */
	private WebChannel selectedChannel = null;
	/**
	 * Zero-based position of the selected lineup entry, derived from the one-based number passed
	 * to lineupChannelSelected; -1 means no entry is selected.
	 */
	private int selectedLineupChannel = -1;
	/**
	 * The running flags change only in the encoder and SageTV callbacks. Both start false, so the
	 * window first shows neither as running.
	 */
	private boolean encoderRunning = false;
	private boolean sagetvRunning = false;
	/**
	 * Set from the last encoder start or stop event; it changes the start and stop rules and the
	 * title suffix.
	 */
	private boolean standalone = false;

	public ConfigFrame() throws Exception {
		super();
		ConfigTool.getLogger().info("Config GUI initialising");
		// The model is created first because every panel and action below takes it.
		configModel = new ConfigModel(ConfigTool.getLogger());

		LineupPanel lineupPanel = new LineupPanel(configModel);
		ChannelPanel channelPanel = new ChannelPanel(configModel);

		// create status panels
		encoderStatusPanel = new StatusPanel();
		sagetvStatusPanel = new StatusPanel();

		// create actions
		openLineupAction = new OpenLineupAction(this, configModel);
		sendLineupAction = new SendLineupAction(this,
				configModel);
		removeLineupAction = new RemoveLineupAction(this,
				configModel);
		// The frame and both panels register with the model and with the start and stop actions,
		// so an encoder state change reaches all three whichever side reports it.
		configModel.addEncoderListener(this);
		configModel.addEncoderListener(channelPanel);
		configModel.addEncoderListener(lineupPanel);
		configModel.addSageTvListener(this);
		startEncoderAction = new StartEncoderAction(this,
				configModel);
		startEncoderAction.addListener(this);
		startEncoderAction.addListener(channelPanel);
		startEncoderAction.addListener(lineupPanel);
		stopEncoderAction = new StopEncoderAction(this,
				configModel);
		stopEncoderAction.addListener(this);
		stopEncoderAction.addListener(channelPanel);
		stopEncoderAction.addListener(lineupPanel);
		// Each editing action is given the panel whose selection it acts on. It reports its result
		// to that panel and to this frame, whose callbacks then reselect or clear the item and
		// refresh the enabled states.
		addLineupChannelAction = new AddLineupChannelAction(this,
				configModel, channelPanel);
		addLineupChannelAction.addListener(lineupPanel);
		addLineupChannelAction.addListener(this);
		deleteLineupChannelAction = new DeleteLineupChannelAction(this,
				configModel, lineupPanel);
		deleteLineupChannelAction.addListener(lineupPanel);
		deleteLineupChannelAction.addListener(this);
		updateChannelEpgAction = new UpdateChannelEpgAction(this, configModel,
				lineupPanel);
		updateChannelEpgAction.addListener(this);
		updateLineupEpgAction = new UpdateLineupEpgAction(this, configModel);
		updateLineupEpgAction.addListener(this);
		moveUpLineupChannelAction = new MoveUpLineupChannelAction(this,
				configModel, lineupPanel);
		moveUpLineupChannelAction.addListener(lineupPanel);
		moveUpLineupChannelAction.addListener(this);
		moveDownLineupChannelAction = new MoveDownLineupChannelAction(this,
				configModel, lineupPanel);
		moveDownLineupChannelAction.addListener(lineupPanel);
		moveDownLineupChannelAction.addListener(this);
		addChannelAction = new AddChannelAction(this, configModel, channelPanel);
		addChannelAction.addListener(channelPanel);
		addChannelAction.addListener(this);
		deleteChannelAction = new DeleteChannelAction(this, configModel,
				channelPanel);
		deleteChannelAction.addListener(channelPanel);
		deleteChannelAction.addListener(this);
		editChannelAction = new EditChannelAction(this, configModel,
				channelPanel);
		editChannelAction.addListener(channelPanel);
		editChannelAction.addListener(this);
		// The exit action is shared by the File menu and the window-closing listener.
		exitAction = new ExitAction(this, null);
		helpAction = new HelpAction(this, APPLICATION, USERGUIDE_HTML);

		// add actions etc.
		channelPanel.addPopupMenuAction(addLineupChannelAction);
		channelPanel.addPopupMenuSeparator();
		channelPanel.addPopupMenuAction(editChannelAction);
		channelPanel.addPopupMenuAction(deleteChannelAction);
		// Selection changes in either panel come back through channelSelected, channelDeselected,
		// lineupChannelSelected and lineupChannelDeselected.
		channelPanel.addChannelSelectionListener(this);
		lineupPanel.addLineupChannelSelectionListener(this);

		// Tab index 0 is the lineup panel and index 1 is the channels panel; setClientState relies
		// on this order. Switching tabs must recompute the enabled actions.
		tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.add(LINEUP_TAB_LABEL, lineupPanel);
		tabbedPane.add(CHANNEL_TAB_LABEL, channelPanel);
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				setClientState();
			}
		});

		final JPanel tabbedPanel = new JPanel(new BorderLayout(0, 0));
		tabbedPanel.add(tabbedPane, BorderLayout.CENTER);
		final JPanel toolBarPanel = buildToolBar();

		final JPanel statusPanel = new JPanel(new GridLayout(1, 2, 0, 0));
		statusPanel.add(encoderStatusPanel);
		statusPanel.add(sagetvStatusPanel);

		final Container contentPane = getContentPane();
		contentPane.add(toolBarPanel, BorderLayout.NORTH);
		contentPane.add(tabbedPanel, BorderLayout.CENTER);
		contentPane.add(statusPanel, BorderLayout.SOUTH);

		buildMenuBar();
		setIconImage(ResourceHelper.getIcon(COMPANY_LOGO).getImage());
		Dimension dimension = new Dimension(INITIAL_CLIENT_WIDTH,
				INITIAL_CLIENT_HEIGHT);
		setSize(dimension);
		setMinimumSize(dimension);
		// Closing the window does nothing by itself; the WindowClosingListener routes the close to
		// the exit action instead.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowClosingListener(exitAction));
		WindowHelper.centerFrame(this);

		// Sets the initial enabled states. The lineup tab is showing, nothing is selected and
		// nothing is running, so only update lineup EPG, send lineup and remove lineup start
		// enabled.
		setClientState();
		ConfigTool.getLogger().info("Client GUI initialised");
	}

	/**
	 * Groups the buttons as encoder control, lineup sending and EPG updates, lineup editing,
	 * channel editing and help. Button spacing separates items within a group and group spacing
	 * separates groups.
	 */
	private JPanel buildToolBar() {
		final JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);

		toolBar.add(startEncoderAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_BUTTON_SPACE);
		toolBar.add(stopEncoderAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_GROUP_SPACE);

		toolBar.add(sendLineupAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_BUTTON_SPACE);
		toolBar.add(removeLineupAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_BUTTON_SPACE);
		toolBar.add(updateChannelEpgAction);
		toolBar.add(updateLineupEpgAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_GROUP_SPACE);
		toolBar.add(addLineupChannelAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_BUTTON_SPACE);
		toolBar.add(deleteLineupChannelAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_BUTTON_SPACE);
		toolBar.add(moveUpLineupChannelAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_BUTTON_SPACE);
		toolBar.add(moveDownLineupChannelAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_GROUP_SPACE);
		toolBar.add(addChannelAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_BUTTON_SPACE);
		toolBar.add(editChannelAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_BUTTON_SPACE);
		toolBar.add(deleteChannelAction);
		toolBar.addSeparator(WindowHelper.TOOLBAR_GROUP_SPACE);
		toolBar.add(helpAction);
		return WindowHelper.createToolbarPanel(toolBar);
	}

	/**
	 * Builds the File, Edit, Actions and Help menus from the same action objects as the toolbar,
	 * so each item's label and enabled state follow its action.
	 */
	private void buildMenuBar() {
		final JMenu fileMenu = new JMenu(FILE_MENU_LABEL, false);
		final JMenu editMenu = new JMenu(EDIT_MENU_LABEL, false);
		final JMenu actionsMenu = new JMenu(ACTIONS_MENU_LABEL, false);
		final JMenu helpMenu = new JMenu(HELP_MENU_LABEL, false);

		fileMenu.setMnemonic(FILE_MENU_MNEMONIC);
		editMenu.setMnemonic(EDIT_MENU_MNEMONIC);
		actionsMenu.setMnemonic(ACTIONS_MENU_MNEMONIC);
		helpMenu.setMnemonic(HELP_MENU_MNEMONIC);

		fileMenu.add(new JMenuItem(exitAction));
		helpMenu.add(new JMenuItem(helpAction));

		JMenuItem addLineupChannelItem = new JMenuItem(addLineupChannelAction);
		JMenuItem deleteLineupChannelItem = new JMenuItem(
				deleteLineupChannelAction);
		JMenuItem moveUpLineupChannelItem = new JMenuItem(
				moveUpLineupChannelAction);
		JMenuItem moveDownLineupChannelItem = new JMenuItem(
				moveDownLineupChannelAction);
		JMenuItem addChannelItem = new JMenuItem(addChannelAction);
		JMenuItem editChannelItem = new JMenuItem(editChannelAction);
		JMenuItem deleteChannelItem = new JMenuItem(deleteChannelAction);
		JMenuItem sendLineupItem = new JMenuItem(sendLineupAction);
		JMenuItem removeLineupItem = new JMenuItem(removeLineupAction);
		JMenuItem updateChannelEpgItem = new JMenuItem(updateChannelEpgAction);
		JMenuItem updateLineupEpgItem = new JMenuItem(updateLineupEpgAction);
		JMenuItem startEncoderItem = new JMenuItem(startEncoderAction);
		JMenuItem stopEncoderItem = new JMenuItem(stopEncoderAction);
		editMenu.add(addLineupChannelItem);
		editMenu.add(deleteLineupChannelItem);
		editMenu.add(moveUpLineupChannelItem);
		editMenu.add(moveDownLineupChannelItem);
		editMenu.addSeparator();
		editMenu.add(addChannelItem);
		editMenu.add(editChannelItem);
		editMenu.add(deleteChannelItem);
		actionsMenu.add(startEncoderItem);
		actionsMenu.add(stopEncoderItem);
		actionsMenu.addSeparator();
		actionsMenu.add(updateChannelEpgItem);
		actionsMenu.add(updateLineupEpgItem);
		actionsMenu.addSeparator();
		actionsMenu.add(sendLineupItem);
		actionsMenu.add(removeLineupItem);

		final JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(actionsMenu);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);
	}

	/**
	 * Recomputes every action's enabled flag from the shown tab, the selections and the running
	 * flags. setEnabled is called only here in this class, so any new state field must call this
	 * method after it changes.
	 */
	private void setClientState() {
		// True when the lineup tab at index 0 is showing; the lineup actions need it true and the
		// channel actions need it false.
		boolean tabSelected = tabbedPane.getSelectedIndex() == 0;
		boolean hasSelectedChannel = selectedChannel != null;
		boolean hasSelectedLineupChannel = selectedLineupChannel != -1;
		// An index of zero or more means the selected channel is already in the lineup. In that
		// case it cannot be added again, nor deleted.
		boolean channelInLineup = configModel
				.getIndexOfChannelInLineup(selectedChannel) >= 0;
		// Adding a channel needs only the channels tab. Delete and add-to-lineup also need a
		// selected channel that is not already in the lineup.
		addChannelAction.setEnabled(!tabSelected);
		editChannelAction.setEnabled(!tabSelected && hasSelectedChannel);
		deleteChannelAction.setEnabled(!tabSelected && hasSelectedChannel
				&& !channelInLineup);
		addLineupChannelAction.setEnabled(!tabSelected && hasSelectedChannel
				&& !channelInLineup);
		deleteLineupChannelAction.setEnabled(tabSelected
				&& hasSelectedLineupChannel);
		// Move up is disabled at index getMaxPhyChanNo() - 1 and move down at index 0. For
		// example, with a maximum of 10, selecting lineup channel 10 (index 9) disables move up.
		moveUpLineupChannelAction.setEnabled(tabSelected
				&& hasSelectedLineupChannel
				&& selectedLineupChannel != (configModel.getMaxPhyChanNo() - 1));
		moveDownLineupChannelAction.setEnabled(tabSelected
				&& hasSelectedLineupChannel && selectedLineupChannel > 0);
		// The lineup-wide actions depend only on the lineup tab being shown; updating one
		// channel's EPG also needs a lineup entry to be selected.
		boolean channelsSelected = tabSelected;
		boolean channelsAddedToLineup = hasSelectedLineupChannel;
		updateChannelEpgAction.setEnabled(channelsSelected
				&& channelsAddedToLineup);
		updateLineupEpgAction.setEnabled(channelsSelected);
		sendLineupAction.setEnabled(channelsSelected);
		removeLineupAction.setEnabled(channelsSelected);
		// Start needs the encoder stopped and either standalone mode or SageTV running. Stop needs
		// it running and either non-standalone mode or SageTV running. For example, when the
		// encoder is stopped, not in standalone mode and SageTV is down, start stays disabled
		// until sageTvStarted.
		startEncoderAction.setEnabled(!encoderRunning && (standalone || sagetvRunning));
		stopEncoderAction.setEnabled(encoderRunning && (!standalone || sagetvRunning));
		if (encoderRunning) {
			encoderStatusPanel.setMessage("Web Feed Encoder running", Color.GREEN);
		} else {
			encoderStatusPanel.setMessage("Web Feed Encoder not running", Color.RED);
		}
		// The overridden getTitle composes the title from the application name, the company and
		// the mode. super.getTitle then reads the stored frame title, and the checks below keep
		// one " - STANDALONE" suffix in standalone mode and none otherwise.
		setTitle(getTitle());
		String title = super.getTitle();
		if (standalone) {
			if (!title.endsWith(" - STANDALONE")) {
				setTitle(title + " - STANDALONE");
			}
		} else {
			if (title.endsWith(" - STANDALONE")) {
				setTitle(title.replace(" - STANDALONE", ""));
			}
		}
		if (sagetvRunning) {
			sagetvStatusPanel.setMessage("SageTV running", Color.GREEN);
		} else {
			sagetvStatusPanel.setMessage("SageTV not running", Color.RED);
		}
	}


	/**
	 * Stores the channel the channels panel reports as selected and refreshes the enabled states.
	 */
	public void channelSelected(WebChannel selectedChannel) {
		this.selectedChannel = selectedChannel;
		setClientState();
	}

	public void channelDeselected() {
		this.selectedChannel = null;
		setClientState();
	}

	public void lineupChannelDeselected() {
		selectedLineupChannel = -1;
		setClientState();
	}

	/**
	 * Lineup numbers are one-based, so lineup channel 1 is stored as index 0.
	 */
	public void lineupChannelSelected(int lineupChannelNumber, WebChannel channel) {
		selectedLineupChannel = lineupChannelNumber - 1;
		setClientState();
	}

	/**
	 * Showing or hiding either panel needs no change here.
	 */
	public void lineupChannelsDisplayed(boolean shown) {
	}

	public void channelsDisplayed(boolean shown) {
	}

	/**
	 * Only a successful add selects the channel, so a failed add leaves the previous selection and
	 * enabled states untouched.
	 */
	public void channelAdded(boolean added, WebChannel channel) {
		if (added) {
			channelSelected(channel);
		}
	}

	public void channelEdited(boolean edited, WebChannel channel) {
		if (edited) {
			channelSelected(channel);
		}
	}

	/**
	 * A successful delete clears the channel selection, which disables the edit and delete
	 * actions.
	 */
	public void channelDeleted(boolean deleted, WebChannel channel) {
		if (deleted) {
			channelDeselected();
		}
	}

	/**
	 * Overrides the frame's title accessor so the title always reflects the current standalone
	 * flag.
	 */
	public String getTitle() {
		if (standalone) {
			return APPLICATION + " - " + COMPANY + " - STANDALONE";
		} else {
			return APPLICATION + " - " + COMPANY;
		}
	}

	/**
	 * A successful lineup add or edit selects the reported entry, so the following move or delete
	 * acts on it.
	 */
	public void lineupChannelAdded(boolean added, int lineupChannelNumber,
			WebChannel channel) {
		if (added) {
			lineupChannelSelected(lineupChannelNumber, channel);
		}
	}

	public void lineupChannelEdited(boolean edited, int lineupChannelNumber,
			WebChannel channel) {
		if (edited) {
			lineupChannelSelected(lineupChannelNumber, channel);
		}
	}

	/**
	 * A successful lineup delete clears the lineup selection.
	 */
	public void lineupChannelDeleted(boolean deleted,
			int lineupChannelNumber) {
		if (deleted) {
			lineupChannelDeselected();
		}
	}


	/**
	 * Encoder events carry the mode, so each start or stop also updates standalone before the
	 * refresh.
	 */
	public void encoderStarted(boolean standalone) {
		this.encoderRunning = true;
		this.standalone = standalone;
		setClientState();
	}

	public void encoderStopped(boolean standalone) {
		this.encoderRunning = false;
		this.standalone = standalone;
		setClientState();
	}

	/**
	 * A SageTV start or stop changes which encoder actions are enabled and the SageTV status
	 * message.
	 */
	public void sageTvStarted() {
		this.sagetvRunning = true;
		setClientState();
	}

	public void sageTvStopped() {
		this.sagetvRunning = false;
		setClientState();
	}

	/**
	 * Each call, including setVisible(false), runs the open-lineup action after the visibility
	 * changes, so showing the frame loads a lineup straight away.
	 */
	@Override
	public void setVisible(boolean bln) {
		super.setVisible(bln);
		 openLineupAction.doClick();
	}


}
