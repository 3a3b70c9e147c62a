/*
 * Builds a modal Swing dialog that edits a single WebChannel across three tabs: essential details,
 * EPG grabber settings and now-playing tracking. The constructor creates every control and, when
 * editing, fills them from the channel before any change listeners exist. It then wires listeners
 * that enable or disable fields and tabs as the channel type, grabber and now-playing choices
 * change, and ends by calling those enable methods once so they match the primed values.
 * getChannel writes the controls back into the same WebChannel it was given; OK and each test
 * button call it. Shared static code-to-label maps feed the combo boxes.
 */
package uk.co.pellator.config.view;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.actions.ChannelProvider;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.configdb.PropertiesFile;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.view.DialogTextField;
import uk.co.pellator.gui.view.EscapeKeyListener;
import uk.co.pellator.gui.view.MetaDataComboBox;
import uk.co.pellator.gui.view.MultiValuedTextField;
import uk.co.pellator.gui.view.ResourceHelper;
import uk.co.pellator.gui.view.WindowHelper;

/**
 * The dialog is its own ChannelProvider: getChannel hands back the channel object passed to the
 * constructor after copying the form into it. After setVisible returns, wasOkPressed tells whether
 * OK completed. The channel may hold form values even when it did not, because the test buttons
 * also write into it.
 */
public final class ChannelDialog extends JDialog implements ChannelProvider {

    /**
     * Every title, label and mnemonic in these constants is looked up through ResourceHelper once,
     * when the class is initialised. Every dialog instance therefore shares the same text, and a
     * changed resource only shows after the class is loaded again.
     */
    private static final String      EDIT_DIALOG_TITLE         =
                                                   ResourceHelper
                                                      .getString("config.gui.channeldialog.edit.title");
    private static final String      ADD_DIALOG_TITLE          =
                                                   ResourceHelper
                                                      .getString("config.gui.channeldialog.add.title");
    private static final String      ADD_BUTTON_LABEL          =
                                                   ResourceHelper
                                                      .getString("config.gui.channeldialog.add.button.label");
    private static final String      EDIT_BUTTON_LABEL         =
                                                   ResourceHelper
                                                      .getString("config.gui.channeldialog.edit.button.label");
    private static final String      CANCEL_BUTTON_LABEL       =
                                                   ResourceHelper
                                                      .getString("config.gui.channeldialog.cancel.button.label");

    /**
     * Each field label comes with a mnemonic. The constructor puts both on a JLabel and ties the
     * label to its control with setLabelFor, so pressing the mnemonic moves focus to that control
     * rather than to the label.
     */
    private static final String      TYPE_LABEL                = ResourceHelper
                                                                  .getString("config.gui.channel.type.label");
    private static final int         TYPE_MNEMONIC             = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.type.mnemonic");

    private static final String      ID_LABEL                  = ResourceHelper
                                                                  .getString("config.gui.channel.id.label");
    private static final int         ID_MNEMONIC               = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.id.mnemonic");

    private static final String      CALLSIGN_LABEL            = ResourceHelper
                                                                  .getString("config.gui.channel.callsign.label");
    private static final int         CALLSIGN_MNEMONIC         = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.callsign.mnemonic");

    private static final String      NAME_LABEL                = ResourceHelper
                                                                  .getString("config.gui.channel.name.label");
    private static final int         NAME_MNEMONIC             = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.name.mnemonic");

    private static final String      DESC_LABEL                = ResourceHelper
                                                                  .getString("config.gui.channel.desc.label");
    private static final int         DESC_MNEMONIC             = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.desc.mnemonic");

    private static final String      URL_LABEL                 = ResourceHelper
                                                                  .getString("config.gui.channel.url.label");
    private static final int         URL_MNEMONIC              = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.url.mnemonic");

    private static final String      ICON_LABEL                = ResourceHelper
                                                                  .getString("config.gui.channel.icon.label");
    private static final int         ICON_MNEMONIC             = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.icon.mnemonic");

    private static final String      EPGID_LABEL               = ResourceHelper
                                                                  .getString("config.gui.channel.epgid.label");
    private static final int         EPGID_MNEMONIC            = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.epgid.mnemonic");

    private static final String      GRABBER_LABEL             = ResourceHelper
                                                                  .getString("config.gui.channel.grabber.label");
    private static final int         GRABBER_MNEMONIC          = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.grabber.mnemonic");

    private static final String      LANG_LABEL                = ResourceHelper
                                                                  .getString("config.gui.channel.lang.label");
    private static final int         LANG_MNEMONIC             = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.lang.mnemonic");

    private static final String      NOW_TYPE_LABEL            = ResourceHelper
                                                                  .getString("config.gui.channel.nowtype.label");
    private static final int         NOW_TYPE_MNEMONIC         = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.nowtype.mnemonic");

    private static final String      NOW_URL_LABEL             = ResourceHelper
                                                                  .getString("config.gui.channel.nowurl.label");
    private static final int         NOW_URL_MNEMONIC          = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.nowurl.mnemonic");

    private static final String      NOW_START_LABEL           = ResourceHelper
                                                                  .getString("config.gui.channel.nowstart.label");
    private static final int         NOW_START_MNEMONIC        = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.nowstart.mnemonic");

    private static final String      NOW_STOP_LABEL            = ResourceHelper
                                                                  .getString("config.gui.channel.nowstop.label");
    private static final int         NOW_STOP_MNEMONIC         = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.nowstop.mnemonic");

    private static final String      NOW_SEPARATOR_LABEL       = ResourceHelper
                                                                  .getString("config.gui.channel.nowsep.label");
    private static final int         NOW_SEPARATOR_MNEMONIC    = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.nowsep.mnemonic");

    private static final String      TIMEZONE_LABEL            = ResourceHelper
                                                                  .getString("config.gui.channel.timezone.label");
    private static final int         TIMEZONE_MNEMONIC         = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.timezone.mnemonic");

    private static final String      START_DAY_LABEL           = ResourceHelper
                                                                  .getString("config.gui.channel.startday.label");
    private static final int         START_DAY_MNEMONIC        = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.startday.mnemonic");

    private static final String      WEEK_URL_LABEL            = ResourceHelper
                                                                  .getString("config.gui.channel.weekurl.label");
    private static final int         WEEK_URL_MNEMONIC         = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.weekurl.mnemonic");

    private static final String      DAY_URL_LABEL             = ResourceHelper
                                                                  .getString("config.gui.channel.dayurl.label");
    private static final int         DAY_URL_MNEMONIC          = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.dayurl.mnemonic");

    private static final String      DAY_URL_TYPE_LABEL        = ResourceHelper
                                                                  .getString("config.gui.channel.dayurltype.label");
    private static final int         DAY_URL_TYPE_MNEMONIC     = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.dayurltype.mnemonic");

    private static final String      SCHEDULE_START_LABEL      = ResourceHelper
                                                                  .getString("config.gui.channel.schedulestart.label");
    private static final int         SCHEDULE_START_MNEMONIC   = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.schedulestart.mnemonic");

    private static final String      TIME_FORMAT_LABEL         = ResourceHelper
                                                                  .getString("config.gui.channel.timeformat.label");
    private static final int         TIME_FORMAT_MNEMONIC      = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.timeformat.mnemonic");

    private static final String      DAY_SKIP_WITH_LABEL       = ResourceHelper
                                                                  .getString("config.gui.channel.dayskipwith.label");
    private static final int         DAY_SKIP_WITH_MNEMONIC    = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.dayskipwith.mnemonic");

    /**
     * Token rows 1 to 5 line up with token indexes 0 to 4 on WebChannel, both in
     * primeFieldsExceptType and in getChannel.
     */
    private static final String      TOKEN_1_TYPE_LABEL        = ResourceHelper
                                                                  .getString("config.gui.channel.token1.label");
    private static final int         TOKEN_1_TYPE_MNEMONIC     = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.token1.mnemonic");

    private static final String      TOKEN_2_TYPE_LABEL        = ResourceHelper
                                                                  .getString("config.gui.channel.token2.label");
    private static final int         TOKEN_2_TYPE_MNEMONIC     = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.token2.mnemonic");

    private static final String      TOKEN_3_TYPE_LABEL        = ResourceHelper
                                                                  .getString("config.gui.channel.token3.label");
    private static final int         TOKEN_3_TYPE_MNEMONIC     = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.token3.mnemonic");

    private static final String      TOKEN_4_TYPE_LABEL        = ResourceHelper
                                                                  .getString("config.gui.channel.token4.label");
    private static final int         TOKEN_4_TYPE_MNEMONIC     = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.token4.mnemonic");

    private static final String      TOKEN_5_TYPE_LABEL        = ResourceHelper
                                                                  .getString("config.gui.channel.token5.label");
    private static final int         TOKEN_5_TYPE_MNEMONIC     = ResourceHelper
                                                                  .getMnemonic("config.gui.channeldialog.token5.mnemonic");

    /**
     * Channel type codes as the type combo reports them. typeSelectionChanged checks only the tv
     * and device codes, turning the now-playing type choice off for those two.
     */
    public static final String       CHANNEL_TYPE_TV           = "tv";
    public static final String       CHANNEL_TYPE_RADIO        = "radio";
    public static final String       CHANNEL_TYPE_RADIOTIME    = "radiotime";
    public static final String       CHANNEL_TYPE_DEVICE       = "device";

    /**
     * Label for the empty token code in getTokenTypes, giving each token combo a blank choice that
     * marks the row as not used.
     */
    public static final String       UNUSED                    = "";

    /**
     * Labels shown for the token type codes built in getTokenTypes. These are display text only;
     * the codes stored on the channel are the map keys.
     */
    public static final String       START_TIME                = "Start";
    public static final String       TITLE                     = "Title";
    public static final String       DESCRIPTION               = "Desc";
    public static final String       DESCRIPTION_URL           = "Desc URL";
    public static final String       END_TIME                  = "End";

    /**
     * Grabber labels. enableEpg and getChannel compare the selected label, not the code, against
     * these values, so the four grabber labels must resolve to four different strings for those
     * branches to tell the grabbers apart.
     */
    public static final String       SINGLE_DAY_LONG_PROGRAMME =
                                                                  ResourceHelper
                                                                     .getString("single.day.long.programme");
    public static final String       BBC                       = ResourceHelper
                                                                  .getString("bbc");
    public static final String       DAY_PER_PAGE              = ResourceHelper
                                                                  .getString("day.per.web.page");
    public static final String       WEEK_PER_PAGE             = ResourceHelper
                                                                  .getString("week.per.web.page");
    /**
     * Labels for the two now-playing codes. The web label unlocks the now-playing fields in
     * getChannel, and the stream label disables the now-playing tab in enableNowPlaying.
     */
    public static final String       STREAM_NOW_PLAYING        = ResourceHelper
                                                                  .getString("stream");
    public static final String       WEB_NOW_PLAYING           = ResourceHelper
                                                                  .getString("web");
    /**
     * Fully qualified grabber class names, stored as the channel's grabber type. The generic one
     * backs both day-per-page and week-per-page; getGrabberTypes tells them apart with a trailing
     * space on the key, which getChannel trims away before saving.
     */
    private static final String      DEFAULT_GRABBER           =
                                                                   "uk.co.pellator.webepggrabber.GrabberDefault";
    private static final String      BBC_GRABBER               =
                                                                   "uk.co.pellator.webepggrabber.GrabberBBC";
    private static final String      GENERIC_GRABBER           =
                                                                   "uk.co.pellator.webepggrabber.GrabberGeneric";

    /**
     * Starts false and becomes true only at the end of ok(), after every check and the image fetch
     * succeed. cancel and closing the window leave it false.
     */
    private boolean                  okPressed                 = false;
    /**
     * The channel being edited. It is only assigned in the constructor, so primeFields reads it,
     * typeSelectionChanged updates its type properties and getChannel writes every form value back
     * into this same instance.
     */
    private WebChannel               channel                   = null;

    private MetaDataComboBox         typeComboBox;
    private DialogTextField          idTextField;
    private DialogTextField          callSignTextField;
    private DialogTextField          nameTextField;
    private DialogTextField          descTextField;
    private DialogTextField          urlTextField;
    private DialogTextField          iconTextField;
    private DialogTextField          epgidTextField;
    private MetaDataComboBox         grabberComboBox;
    private MetaDataComboBox         langComboBox;
    private MetaDataComboBox         nowTypeComboBox;
    private DialogTextField          nowUrlTextField;
    private MultiValuedTextField     nowStartTextField;
    private DialogTextField          nowStopTextField;
    private DialogTextField          nowSeparatorTextField;
    private JButton                  testButton;
    private JLabel                   dayURLexample;
    private MetaDataComboBox         timeZoneBox;
    private MetaDataComboBox         startDayBox;
    private DialogTextField          weekUrlTextField;
    private DialogTextField          dayUrlTextField;
    private MetaDataComboBox         urlDateFormatBox;
    private MultiValuedTextField     scheduleStartTextField;
    private MultiValuedTextField     timeFormatsTextField;
    private MetaDataComboBox         token1TypeBox;
    private MultiValuedTextField     token1StartTextField;
    private DialogTextField          token1StopTextField;
    private MetaDataComboBox         token2TypeBox;
    private MultiValuedTextField     token2StartTextField;
    private DialogTextField          token2StopTextField;
    private MetaDataComboBox         token3TypeBox;
    private MultiValuedTextField     token3StartTextField;
    private DialogTextField          token3StopTextField;
    private MetaDataComboBox         token4TypeBox;
    private MultiValuedTextField     token4StartTextField;
    private DialogTextField          token4StopTextField;
    private MetaDataComboBox         token5TypeBox;
    private MultiValuedTextField     token5StartTextField;
    private DialogTextField          token5StopTextField;
    private MetaDataComboBox         daySkipWithBox;
    private JButton                  idFindButton;
    /**
     * Tab positions are fixed by the order in which the constructor adds them: 0 essential
     * details, 1 EPG grabber, 2 now playing. The test button, enableEpg and enableNowPlaying
     * address tabs by these indexes.
     */
    private JTabbedPane              tabbedPane                = new JTabbedPane();

    /**
     * Also acts as a flag: it is non-null only while the selected type has a seed plugin, and
     * getChannel then takes the id from the id field instead of the call sign.
     */
    private InputVerifier            idInputVerifier;
    /**
     * Kept as fields so ok() can run the same checks again on fields the user may never have
     * visited. An InputVerifier otherwise only runs when focus tries to leave its field.
     */
    private MandatoryVerifier        callsignInputVerifier;
    private MandatoryVerifier        nameInputVerifier;
    private MandatoryVerifier        descInputVerifier;
    private MandatoryVerifier        urlInputVerifier;
    private MandatoryVerifier        iconInputVerifier;

    private static final String      TEST_BUTTON_LABEL         =
                                                                   ResourceHelper
                                                                      .getString("config.gui.channeldialog.test.button.label");
    private static final String      NO_TEST_RESULT_LABEL      =
                                                                   ResourceHelper
                                                                      .getString("config.gui.channeldialog.no.test.result.label");

    /**
     * Lazily built lookup maps from stored code to display label. Each is created on the first
     * request and then shared by every dialog, so the same map instance is handed to every combo
     * box that asks for it.
     */
    private static HashMap<String, String> daysOfWeek                = null;

    private static final String      ESSENTIAL_DETAILS_LABEL   =
                                                                   ResourceHelper
                                                                      .getString("config.gui.channeldialog.essentialdetails.label");
    private static final String      TRACK_NOW_PLAYING_LABEL   =
                                                                   ResourceHelper
                                                                      .getString("config.gui.channeldialog.tracknowplaying.label");
    private static final String      EPG_GRABBER_LABEL         =
                                                                   ResourceHelper
                                                                      .getString("config.gui.channeldialog.epggrabber.label");

    /**
     * Filled from the config model by getChannelTypes. Unlike the others it stays null after a
     * failed load, so the next call tries again.
     */
    private static HashMap<String, String> channelTypes              = null;

    private static HashMap<String, String> dayMarkerMetaData         = null;
    private static HashMap<String, String> langs                     = null;
    private static HashMap<String, String> tokenTypes                = null;
    private static HashMap<String, String> grabberTypes              = null;
    private static HashMap<String, String> timezones                 = null;
    private static HashMap<String, String> nowPlayingTypes           = null;
    /**
     * Source of type properties, seed plugins, channel types and images; it also reports whether
     * the tool runs standalone.
     */
    private ConfigModel              configModel               = null;

    /**
     * The channel must not be null even when adding, because its language, time zone and start day
     * are read to preselect those boxes whatever the value of editing. With editing false, only
     * the title, the OK label and the skipped priming change.
     */
    public ChannelDialog(JFrame frame, WebChannel channel, boolean editing,
            ConfigModel configModel) {
        // Modal, so setVisible(true) blocks the caller until ok or cancel hides the dialog.
        super(frame, true);
        this.channel = channel;
        this.configModel = configModel;
        ConfigTool.getLogger().info("Building booking dialog");
        if (editing) {
            setTitle(ChannelDialog.EDIT_DIALOG_TITLE);
        } else {
            setTitle(ChannelDialog.ADD_DIALOG_TITLE);
        }
        setResizable(false);

        JButton okButton = null;
        if (editing) {
            okButton = new JButton(ChannelDialog.EDIT_BUTTON_LABEL);
        } else {
            okButton = new JButton(ChannelDialog.ADD_BUTTON_LABEL);
        }
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ok();
            }
        });

        JButton cancelButton = new JButton(ChannelDialog.CANCEL_BUTTON_LABEL);
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });

        // One listener, built around the cancel button, is attached to every control below so that
        // the key it handles is caught wherever focus sits.
        EscapeKeyListener keyListener = new EscapeKeyListener(cancelButton);
        cancelButton.addKeyListener(keyListener);
        okButton.addKeyListener(keyListener);
        // Enter triggers the default button, OK, when the focused control does not consume it;
        // this runs the same checks as a click.
        getRootPane().setDefaultButton(okButton);

        typeComboBox = new MetaDataComboBox(getChannelTypes());
        idTextField = new DialogTextField(12);
        idFindButton = new JButton("Find");
        callSignTextField = new DialogTextField(20);
        nameTextField = new DialogTextField(25);
        descTextField = new DialogTextField(60);
        urlTextField = new DialogTextField(35);
        iconTextField = new DialogTextField(35);
        epgidTextField = new DialogTextField(12);
        grabberComboBox = new MetaDataComboBox(getGrabberTypes());
        nowTypeComboBox = new MetaDataComboBox(getNowPlayingTypes());
        nowUrlTextField = new DialogTextField(25);
        // Multi-valued fields hold a list of values. The rest of this class reads that list with
        // getValues and fills it with setValues, never with plain text.
        nowStartTextField =
                new MultiValuedTextField(this, 20, "Start tokens",
                        "Enter tokens in the order the harvester will move to them");
        nowStopTextField = new DialogTextField(20);
        nowSeparatorTextField = new DialogTextField(20);

        // A single test button serves all three tabs; its listener picks the test from the
        // selected tab.
        testButton = new JButton(ChannelDialog.TEST_BUTTON_LABEL);
        dayURLexample = new JLabel("");
        // Gives the day URL example the same font as the text fields, so it reads as a URL beside
        // them.
        dayURLexample.setFont(this.nowSeparatorTextField.getFont());
        langComboBox = new MetaDataComboBox(getLangs());
        timeZoneBox = new MetaDataComboBox(getTimeZones());
        startDayBox = new MetaDataComboBox(getDaysOfWeek());
        weekUrlTextField = new DialogTextField(35);
        dayUrlTextField = new DialogTextField(35);
        urlDateFormatBox = new MetaDataComboBox(getDayMarkers());
        // Editable, so any text can be typed as the date format. setExampleDayUrl treats
        // everything except n and N as a SimpleDateFormat pattern and shows the exception message
        // when the pattern is invalid.
        urlDateFormatBox.setEditable(true);
        scheduleStartTextField =
                new MultiValuedTextField(this, 20, "Schedule start token",
                        "Enter tokens in the order the harvester will move to them");
        timeFormatsTextField =
                new MultiValuedTextField(this, 20, "Time formats",
                        "Enter formats in which times may appear");

        token1TypeBox = new MetaDataComboBox(getTokenTypes());
        token1StartTextField =
                new MultiValuedTextField(this, 20, "Start token",
                        "Enter tokens in the order the harvester will move to them");
        token1StopTextField = new DialogTextField(20);
        token2TypeBox = new MetaDataComboBox(getTokenTypes());
        token2StartTextField =
                new MultiValuedTextField(this, 20, "Start token",
                        "Enter tokens in the order the harvester will move to them");
        token2StopTextField = new DialogTextField(20);
        token3TypeBox = new MetaDataComboBox(getTokenTypes());
        token3StartTextField =
                new MultiValuedTextField(this, 20, "Start token",
                        "Enter tokens in the order the harvester will move to them");
        token3StopTextField = new DialogTextField(20);
        token4TypeBox = new MetaDataComboBox(getTokenTypes());
        token4StartTextField =
                new MultiValuedTextField(this, 20, "Start token",
                        "Enter tokens in the order the harvester will move to them");
        token4StopTextField = new DialogTextField(20);
        token5TypeBox = new MetaDataComboBox(getTokenTypes());
        token5StartTextField =
                new MultiValuedTextField(this, 20, "Start token",
                        "Enter tokens in the order the harvester will move to them");
        token5StopTextField = new DialogTextField(20);
        // The day-skip box reuses the token type codes, so it offers the same choices as the token
        // rows.
        daySkipWithBox = new MetaDataComboBox(getTokenTypes());

        // Priming runs before any item listener is attached, so selecting the stored type here
        // does not trigger typeSelectionChanged. That method would load the type's defaults and
        // refill every field over the stored values. Dependent enablement is set later by the
        // explicit enable calls.
        if (editing) {
            primeFields(channel);
        }

        idTextField.addKeyListener(keyListener);
        idFindButton.addKeyListener(keyListener);
        typeComboBox.addKeyListener(keyListener);
        callSignTextField.addKeyListener(keyListener);
        nameTextField.addKeyListener(keyListener);
        descTextField.addKeyListener(keyListener);
        urlTextField.addKeyListener(keyListener);
        iconTextField.addKeyListener(keyListener);
        epgidTextField.addKeyListener(keyListener);
        grabberComboBox.addKeyListener(keyListener);
        timeZoneBox.addKeyListener(keyListener);
        langComboBox.addKeyListener(keyListener);
        nowSeparatorTextField.addKeyListener(keyListener);
        nowStartTextField.addKeyListener(keyListener);
        nowStopTextField.addKeyListener(keyListener);
        nowTypeComboBox.addKeyListener(keyListener);
        nowUrlTextField.addKeyListener(keyListener);
        testButton.addKeyListener(keyListener);
        startDayBox.addKeyListener(keyListener);
        weekUrlTextField.addKeyListener(keyListener);
        dayUrlTextField.addKeyListener(keyListener);
        urlDateFormatBox.addKeyListener(keyListener);
        // An editable combo box takes keystrokes in its editor component, so the listener must go
        // there too, or the key would be missed while typing a format.
        urlDateFormatBox.getEditor().getEditorComponent()
                .addKeyListener(keyListener);
        scheduleStartTextField.addKeyListener(keyListener);
        timeFormatsTextField.addKeyListener(keyListener);
        token1TypeBox.addKeyListener(keyListener);
        token1StartTextField.addKeyListener(keyListener);
        token1StopTextField.addKeyListener(keyListener);
        token2TypeBox.addKeyListener(keyListener);
        token2StartTextField.addKeyListener(keyListener);
        token2StopTextField.addKeyListener(keyListener);
        token3TypeBox.addKeyListener(keyListener);
        token3StartTextField.addKeyListener(keyListener);
        token3StopTextField.addKeyListener(keyListener);
        token4TypeBox.addKeyListener(keyListener);
        token4StartTextField.addKeyListener(keyListener);
        token4StopTextField.addKeyListener(keyListener);
        token5TypeBox.addKeyListener(keyListener);
        token5StartTextField.addKeyListener(keyListener);
        token5StopTextField.addKeyListener(keyListener);
        daySkipWithBox.addKeyListener(keyListener);
        this.tabbedPane.addKeyListener(keyListener);

        // Not focusable, so clicking it neither moves focus off the id field nor lets the id
        // verifier block the click; findId returns focus to the id field itself. Tab traversal
        // also skips it.
        this.idFindButton.setFocusable(false);
        this.idFindButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Any exception from building or showing the seed selector ends in a plain error
                // box, and the id field keeps whatever it held.
                try {
                    findId();
                } catch (Exception e1) {
                    JOptionPane.showMessageDialog(ChannelDialog.this,
                            "Failed to open seed locator", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // ACTION LISTENERS FOR HANDLING OPTIONS
        nowTypeComboBox.addItemListener(new ItemListener() {

            // Item listeners fire once for the deselected entry and once for the selected one, so
            // each handler here runs twice per change; enableNowPlaying gives the same result both
            // times.
            public void itemStateChanged(ItemEvent e) {
                enableNowPlaying();
            }
        });

        // Reloads the type's defaults into the channel and the form whenever the type changes. As
        // an item listener it runs on both the deselect and the select event of one change.
        typeComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                typeSelectionChanged();
            }
        });

        // The example under the day URL is refreshed when focus leaves the URL field or the format
        // box, and on any action from the format box, which covers picking an entry from its list.
        dayUrlTextField.addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent e) {
                setExampleDayUrl();
            }
        });
        urlDateFormatBox.addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent e) {
                setExampleDayUrl();
            }
        });
        urlDateFormatBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setExampleDayUrl();
            }
        });

        // PRIME LISTS THAT JUST CONTAIN CODES
        langComboBox.setSelectedCode(channel.getLang());
        timeZoneBox.setSelectedCode(channel.getTimeZone());
        startDayBox.setSelectedCode(channel.getStartDay());

        // SETUP VALIDATORS FOR TERMINATING FIELDS
        callsignInputVerifier = new MandatoryVerifier(CALLSIGN_LABEL);
        callSignTextField.setInputVerifier(callsignInputVerifier);

        nameInputVerifier = new MandatoryVerifier(NAME_LABEL);
        nameTextField.setInputVerifier(nameInputVerifier);

        descInputVerifier = new MandatoryVerifier(DESC_LABEL);
        descTextField.setInputVerifier(descInputVerifier);

        urlInputVerifier = new MandatoryVerifier(URL_LABEL);
        urlTextField.setInputVerifier(urlInputVerifier);

        iconInputVerifier = new MandatoryVerifier(ICON_LABEL);
        iconTextField.setInputVerifier(iconInputVerifier);

        // CREATE LABELS
        JLabel typeLabel = new JLabel(ChannelDialog.TYPE_LABEL);
        typeLabel.setLabelFor(typeComboBox);
        typeLabel.setDisplayedMnemonic(ChannelDialog.TYPE_MNEMONIC);
        JLabel idLabel = new JLabel(ChannelDialog.ID_LABEL);
        idLabel.setLabelFor(idTextField);
        idLabel.setDisplayedMnemonic(ChannelDialog.ID_MNEMONIC);
        JLabel callSignLabel = new JLabel(ChannelDialog.CALLSIGN_LABEL);
        callSignLabel.setLabelFor(callSignTextField);
        callSignLabel.setDisplayedMnemonic(ChannelDialog.CALLSIGN_MNEMONIC);
        JLabel nameLabel = new JLabel(ChannelDialog.NAME_LABEL);
        nameLabel.setLabelFor(nameTextField);
        nameLabel.setDisplayedMnemonic(ChannelDialog.NAME_MNEMONIC);
        JLabel descLabel = new JLabel(ChannelDialog.DESC_LABEL);
        descLabel.setLabelFor(descTextField);
        descLabel.setDisplayedMnemonic(ChannelDialog.DESC_MNEMONIC);
        JLabel urlLabel = new JLabel(ChannelDialog.URL_LABEL);
        urlLabel.setLabelFor(urlTextField);
        urlLabel.setDisplayedMnemonic(ChannelDialog.URL_MNEMONIC);
        JLabel iconLabel = new JLabel(ChannelDialog.ICON_LABEL);
        iconLabel.setLabelFor(iconTextField);
        iconLabel.setDisplayedMnemonic(ChannelDialog.ICON_MNEMONIC);
        JLabel epgIdLabel = new JLabel(ChannelDialog.EPGID_LABEL);
        epgIdLabel.setLabelFor(epgidTextField);
        epgIdLabel.setDisplayedMnemonic(ChannelDialog.EPGID_MNEMONIC);
        JLabel grabberLabel = new JLabel(ChannelDialog.GRABBER_LABEL);
        grabberLabel.setLabelFor(grabberComboBox);
        grabberLabel.setDisplayedMnemonic(ChannelDialog.GRABBER_MNEMONIC);
        JLabel langLabel = new JLabel(ChannelDialog.LANG_LABEL);
        langLabel.setLabelFor(langComboBox);
        langLabel.setDisplayedMnemonic(ChannelDialog.LANG_MNEMONIC);
        JLabel nowTypeLabel = new JLabel(ChannelDialog.NOW_TYPE_LABEL);
        nowTypeLabel.setLabelFor(nowTypeComboBox);
        nowTypeLabel.setDisplayedMnemonic(ChannelDialog.NOW_TYPE_MNEMONIC);
        JLabel nowUrlLabel = new JLabel(ChannelDialog.NOW_URL_LABEL);
        nowUrlLabel.setLabelFor(nowUrlTextField);
        nowUrlLabel.setDisplayedMnemonic(ChannelDialog.NOW_URL_MNEMONIC);
        JLabel nowStartLabel = new JLabel(ChannelDialog.NOW_START_LABEL);
        nowStartLabel.setLabelFor(nowStartTextField);
        nowStartLabel.setDisplayedMnemonic(ChannelDialog.NOW_START_MNEMONIC);

        JLabel nowStopLabel = new JLabel(ChannelDialog.NOW_STOP_LABEL);
        nowStopLabel.setLabelFor(nowStopTextField);
        nowStopLabel.setDisplayedMnemonic(ChannelDialog.NOW_STOP_MNEMONIC);

        JLabel nowSeparatorLabel = new JLabel(ChannelDialog.NOW_SEPARATOR_LABEL);
        nowSeparatorLabel.setLabelFor(nowSeparatorTextField);
        nowSeparatorLabel
                .setDisplayedMnemonic(ChannelDialog.NOW_SEPARATOR_MNEMONIC);

        JLabel timeZoneLabel = new JLabel(ChannelDialog.TIMEZONE_LABEL);
        timeZoneLabel.setLabelFor(timeZoneBox);
        timeZoneLabel.setDisplayedMnemonic(ChannelDialog.TIMEZONE_MNEMONIC);

        JLabel startDayLabel = new JLabel(ChannelDialog.START_DAY_LABEL);
        startDayLabel.setLabelFor(startDayBox);
        startDayLabel.setDisplayedMnemonic(ChannelDialog.START_DAY_MNEMONIC);

        JLabel weekUrlLabel = new JLabel(ChannelDialog.WEEK_URL_LABEL);
        weekUrlLabel.setLabelFor(weekUrlTextField);
        weekUrlLabel.setDisplayedMnemonic(ChannelDialog.WEEK_URL_MNEMONIC);

        JLabel dayUrlLabel = new JLabel(ChannelDialog.DAY_URL_LABEL);
        dayUrlLabel.setLabelFor(dayUrlTextField);
        dayUrlLabel.setDisplayedMnemonic(ChannelDialog.DAY_URL_MNEMONIC);

        JLabel dayUrlTypeLabel = new JLabel(ChannelDialog.DAY_URL_TYPE_LABEL);
        dayUrlTypeLabel.setLabelFor(urlDateFormatBox);
        dayUrlTypeLabel
                .setDisplayedMnemonic(ChannelDialog.DAY_URL_TYPE_MNEMONIC);

        JLabel scheduleStartLabel =
                new JLabel(ChannelDialog.SCHEDULE_START_LABEL);
        scheduleStartLabel.setLabelFor(scheduleStartTextField);
        scheduleStartLabel
                .setDisplayedMnemonic(ChannelDialog.SCHEDULE_START_MNEMONIC);

        JLabel timeFormatLabel = new JLabel(ChannelDialog.TIME_FORMAT_LABEL);
        timeFormatLabel.setLabelFor(timeFormatsTextField);
        timeFormatLabel
                .setDisplayedMnemonic(ChannelDialog.TIME_FORMAT_MNEMONIC);

        JLabel token1TypeLabel = new JLabel(ChannelDialog.TOKEN_1_TYPE_LABEL);
        token1TypeLabel.setLabelFor(token1TypeBox);
        token1TypeLabel
                .setDisplayedMnemonic(ChannelDialog.TOKEN_1_TYPE_MNEMONIC);

        JLabel token2TypeLabel = new JLabel(ChannelDialog.TOKEN_2_TYPE_LABEL);
        token2TypeLabel.setLabelFor(token2TypeBox);
        token2TypeLabel
                .setDisplayedMnemonic(ChannelDialog.TOKEN_2_TYPE_MNEMONIC);

        JLabel token3TypeLabel = new JLabel(ChannelDialog.TOKEN_3_TYPE_LABEL);
        token3TypeLabel.setLabelFor(token3TypeBox);
        token3TypeLabel
                .setDisplayedMnemonic(ChannelDialog.TOKEN_3_TYPE_MNEMONIC);

        JLabel token4TypeLabel = new JLabel(ChannelDialog.TOKEN_4_TYPE_LABEL);
        token4TypeLabel.setLabelFor(token4TypeBox);
        token4TypeLabel
                .setDisplayedMnemonic(ChannelDialog.TOKEN_4_TYPE_MNEMONIC);

        JLabel token5TypeLabel = new JLabel(ChannelDialog.TOKEN_5_TYPE_LABEL);
        token5TypeLabel.setLabelFor(token5TypeBox);
        token5TypeLabel
                .setDisplayedMnemonic(ChannelDialog.TOKEN_5_TYPE_MNEMONIC);

        JLabel daySkipWithLabel = new JLabel(ChannelDialog.DAY_SKIP_WITH_LABEL);
        daySkipWithLabel.setLabelFor(daySkipWithBox);
        daySkipWithLabel
                .setDisplayedMnemonic(ChannelDialog.DAY_SKIP_WITH_MNEMONIC);

        // Which test runs depends only on the selected tab index: 0 tests the channel, 1 the
        // grabber settings and 2 the now-playing settings. Reordering the tabs means updating
        // these indexes.
        testButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (tabbedPane.getSelectedIndex() == 0) {
                    testChannel();
                }
                if (tabbedPane.getSelectedIndex() == 1) {
                    testGrabberConfig();
                }
                if (tabbedPane.getSelectedIndex() == 2) {
                    testNowPlayingConfig();
                }
            }
        });
        // Grabber changes switch the EPG tab and its fields to match the chosen grabber, through
        // enableEpg.
        grabberComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                enableEpg();
            }
        });
        // A second listener on the type box. It turns the id field and Find button on only for
        // types with a seed plugin, and sets the same id verifier that typeSelectionChanged sets.
        typeComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                enableIdField();
            }
        });

        // BUILD TAB PANES
        JPanel mainPanel = new JPanel(new GridBagLayout());
        // One constraints object per panel, mutated by addRow. gridy starts at 0 and addRow
        // increments it before placing, so the first row lands at 1. Insets start null and addRow
        // replaces them on each row.
        GridBagConstraints panelCons =
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        null, 0, 0);
        // Zero gaps keep the id field and Find button packed together in the single cell the row
        // gives them.
        JPanel idPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        idPanel.add(this.idTextField);
        idPanel.add(this.idFindButton);
        // A trailing empty panel takes the last column, which addRow stretches horizontally to the
        // remainder, so the real control is not last and keeps its preferred width. The
        // description row has no filler, so its text field is the one that stretches.
        addRow(panelCons, mainPanel, 2, typeLabel, typeComboBox,
                new JPanel());
        addRow(panelCons, mainPanel, 2, idLabel, idPanel, new JPanel());
        addRow(panelCons, mainPanel, 2, callSignLabel, callSignTextField,
                new JPanel());
        addRow(panelCons, mainPanel, 2, nameLabel, nameTextField,
                new JPanel());
        addRow(panelCons, mainPanel, 2, descLabel, descTextField);
        addRow(panelCons, mainPanel, 2, urlLabel, urlTextField,
                new JPanel());
        addRow(panelCons, mainPanel, 2, iconLabel, iconTextField,
                new JPanel());
        addRow(panelCons, mainPanel, 2, grabberLabel,
                grabberComboBox, new JPanel());
        addRow(panelCons, mainPanel, 2, epgIdLabel, epgidTextField,
                new JPanel());
        addRow(panelCons, mainPanel, 2, timeZoneLabel, timeZoneBox,
                new JPanel());
        addRow(panelCons, mainPanel, 2, langLabel, langComboBox,
                new JPanel());
        addRow(panelCons, mainPanel, 2, nowTypeLabel,
                nowTypeComboBox, new JPanel());
        // The final row of empty panels gets weighty 1 so it soaks up spare height and keeps the
        // real rows packed at the top. addRow overwrites fill for each cell, so only the weights
        // set here carry over.
        panelCons.fill = GridBagConstraints.BOTH;
        panelCons.weightx = 1.0;
        panelCons.weighty = 1.0;
        addRow(panelCons, mainPanel, 2, new JPanel(), new JPanel(),
                new JPanel(), new JPanel());

        JPanel nowPlayingPanel = new JPanel(new GridBagLayout());
        // A fresh constraints object restarts row counting at 0 for each panel.
        panelCons =
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, null, 0, 0);
        addRow(panelCons, nowPlayingPanel, 4, nowUrlLabel, nowUrlTextField);
        addRow(panelCons, nowPlayingPanel, 4, nowStartLabel,
                nowStartTextField);
        addRow(panelCons, nowPlayingPanel, 4, nowStopLabel, nowStopTextField);
        addRow(panelCons, nowPlayingPanel, 4, nowSeparatorLabel,
                nowSeparatorTextField);
        panelCons.fill = GridBagConstraints.BOTH;
        panelCons.weightx = 1.0;
        panelCons.weighty = 1.0;
        addRow(panelCons, nowPlayingPanel, 4, new JPanel(),
                new JPanel(), new JPanel(), new JPanel());

        JPanel pagesPanel = new JPanel(new GridBagLayout());
        // The EPG tab is built from two titled panels: page URLs at the top and harvest parameters
        // filling the rest, joined in epgPanel below.
        pagesPanel.setBorder(BorderFactory.createTitledBorder("Web Pages"));
        panelCons =
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, null, 0, 0);
        addRow(panelCons, pagesPanel, 4, weekUrlLabel, weekUrlTextField);
        addRow(panelCons, pagesPanel, 4, dayUrlLabel, dayUrlTextField);
        // The example label sits in the last column beside the date format box, so it is the cell
        // that stretches.
        addRow(panelCons, pagesPanel, 4, dayUrlTypeLabel,
                urlDateFormatBox, dayURLexample);
        addRow(panelCons, pagesPanel, 4, startDayLabel, startDayBox,
                new JPanel());

        JPanel schedulePanel = new JPanel(new GridBagLayout());
        schedulePanel.setBorder(BorderFactory
                .createTitledBorder("Harvest parameters"));
        panelCons =
                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, null, 0, 0);
        // The schedule start row also carries the day-skip box, with an empty panel last so the
        // box keeps its width.
        addRow(panelCons, schedulePanel, 4, scheduleStartLabel,
                scheduleStartTextField, daySkipWithLabel, daySkipWithBox,
                new JPanel());
        addRow(panelCons, schedulePanel, 4, timeFormatLabel,
                timeFormatsTextField, new JPanel(), new JPanel());

        // Header row over the five token rows: the type combo goes under Item, the multi-valued
        // start tokens under Prefix and the stop text under Suffix.
        addRow(panelCons, schedulePanel, 4, new JLabel("Item"),
                new JLabel("Prefix"), new JLabel("Suffix"), new JPanel());
        addRow(panelCons, schedulePanel, 4, token1TypeBox,
                token1StartTextField, token1StopTextField);
        addRow(panelCons, schedulePanel, 4, token2TypeBox,
                token2StartTextField, token2StopTextField);
        addRow(panelCons, schedulePanel, 4, token3TypeBox,
                token3StartTextField, token3StopTextField);
        addRow(panelCons, schedulePanel, 4, token4TypeBox,
                token4StartTextField, token4StopTextField);
        addRow(panelCons, schedulePanel, 4, token5TypeBox,
                token5StartTextField, token5StopTextField);

        // BUILD BUTTON PANEL
        JPanel buttonPanel =
                WindowHelper.createButtonPanel(testButton, null, null, okButton,
                        cancelButton);

        JPanel epgPanel = new JPanel(new BorderLayout());
        epgPanel.add(pagesPanel, BorderLayout.NORTH);
        epgPanel.add(schedulePanel, BorderLayout.CENTER);
        // Tabs must be added in this order, because indexes 1 and 2 are used by enableEpg,
        // enableNowPlaying and the test button listener.
        tabbedPane.add(ChannelDialog.ESSENTIAL_DETAILS_LABEL, mainPanel);
        tabbedPane.add(ChannelDialog.EPG_GRABBER_LABEL, epgPanel);
        tabbedPane.add(ChannelDialog.TRACK_NOW_PLAYING_LABEL, nowPlayingPanel);

        // LAYOUT CONTENT PANE
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        Insets insets = WindowHelper.createCenterInsets();
        // Row 0 holds the tabs and row 1 the button panel, both filling their cells with the
        // insets from WindowHelper.
        GridBagConstraints mainCons =
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, insets, 0, 0);
        contentPane.add(tabbedPane, mainCons);
        mainCons.anchor = GridBagConstraints.EAST;
        mainCons.gridy++;
        contentPane.add(buttonPanel, mainCons);

        // SET VISIBILITY AND ENABLEMENT OF THINGS

        enableIdField();
        enableNowPlaying();
        enableEpg();
        setExampleDayUrl();

        // pack sizes the dialog from preferred sizes before centring, which needs the final size.
        // The dialog is not resizable, so this size stays.
        pack();
        WindowHelper.centerDialog(this);
        ConfigTool.getLogger().info("Built channel dialog");
    }

    /**
     * Runs on every type change. It disables the now-playing choice for tv and device, loads that
     * type's properties from the config model into the channel, refills every field except the
     * type from the channel, and resets the id verifier for the new type. Edits not yet written
     * back are replaced by the refill.
     */
    private void typeSelectionChanged() {
        if ((typeComboBox.getSelectedCode() != null)
                && (typeComboBox.getSelectedCode()
                        .equals(ChannelDialog.CHANNEL_TYPE_TV) || typeComboBox
                        .getSelectedCode()
                        .equals(ChannelDialog.CHANNEL_TYPE_DEVICE))) {
            nowTypeComboBox.setEnabled(false);
            nowTypeComboBox.setFocusable(false);
        } else {
            nowTypeComboBox.setEnabled(true);
            nowTypeComboBox.setFocusable(true);
        }
        PropertiesFile props;
        try {
            // Any failure while loading or applying the type properties is printed and ignored,
            // leaving the form as it was; the verifier update below still runs.
            props = configModel.getTypeProps(typeComboBox.getSelectedCode());
            channel.setTypeProps(props);
            primeFieldsExceptType(channel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Same rule as enableIdField: a verifier exists only for types with a seed plugin, and
        // null makes getChannel fall back to the call sign for the id.
        if ((typeComboBox.getSelectedCode() != null)
                && (configModel.getSeedPlugin(typeComboBox.getSelectedCode()) != null)) {
            idInputVerifier =
                    new IdVerifier(channel, configModel, this,
                            typeComboBox.getSelectedCode());
        } else {
            idInputVerifier = null;
        }
        idTextField.setInputVerifier(idInputVerifier);
    }

    /**
     * getChannel copies the form into the channel first, so the test sees the current edits rather
     * than the values the dialog opened with. The channel keeps those values even if the user
     * cancels afterwards.
     */
    private void testNowPlayingConfig() {
        try {
            getChannel();
            new NowPlayingTestDialog(this, channel).setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per its message, the channel test needs the encoder running, so in standalone mode it stops
     * at that message and writes nothing into the channel.
     */
    private void testChannel() {
        if (this.configModel.isStandalone()) {
            JOptionPane
                    .showMessageDialog(this,
                            "The web feed encoder must be running to test channel");
            return;
        }
        try {
            getChannel();
            new ChannelTestDialog(this, channel, configModel).setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the other tests: the form is written into the channel before the test dialog
     * opens, and errors only reach the console.
     */
    private void testGrabberConfig() {
        try {
            getChannel();
            new GrabberTestDialog(this, channel).setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the type first and then fills the rest from the given channel. Once the constructor
     * has attached its listeners, selecting a different type also fires typeSelectionChanged,
     * which refills from this dialog's channel; the fill here then puts the given channel's values
     * on top.
     */
    void primeFields(WebChannel channel, String type) {
        typeComboBox.setSelectedCode(type);
        primeFieldsExceptType(channel);
    }

    /**
     * Copies every stored value except the type into the controls. Combo boxes are set by code and
     * multi-valued fields by value lists. Grabber and now-playing details are filled whichever
     * grabber or now-playing type is chosen, so disabled fields still show stored values.
     */
    private void primeFieldsExceptType(WebChannel channel) {
        this.idTextField.setText(channel.getId());
        this.callSignTextField.setText(channel.getCallSign());
        this.nameTextField.setText(channel.getName());
        this.descTextField.setText(channel.getDescription());
        this.urlTextField.setText(channel.getTuneUrl());
        this.iconTextField.setText(channel.getIconUrl());
        this.epgidTextField.setText(channel.getEpgId());
        String grabberType = channel.getGrabberType();
        String weekUrl = channel.getWeekUrl();
        // A stored channel records only the generic grabber class, so a non-blank week URL is what
        // tells week-per-page apart from day-per-page. The appended space selects the
        // week-per-page key from getGrabberTypes. getChannel blanks the week URL for day-per-page,
        // which keeps this test reliable; other grabbers keep any week URL, so it only counts
        // for the generic grabber.
        if (GENERIC_GRABBER.equals(grabberType) && (weekUrl != null) && (weekUrl.trim().length() > 0)) {
            grabberType = grabberType + " ";
        }
        this.grabberComboBox.setSelectedCode(grabberType);
        this.timeZoneBox.setSelectedCode(channel.getTimeZone());
        this.langComboBox.setSelectedCode(channel.getLang());
        this.nowTypeComboBox.setSelectedCode(channel.getNowPlayingType());
        this.nowUrlTextField.setText(channel.getNowPlayingUrl());
        this.nowSeparatorTextField.setText(channel.getNowPlayingSeparator());
        this.nowStartTextField.setValues(channel.getNowPlayingStart());
        this.nowStopTextField.setText(channel.getNowPlayingStop());
        this.startDayBox.setSelectedCode(channel.getStartDay());
        this.weekUrlTextField.setText(channel.getWeekUrl());
        this.dayUrlTextField.setText(channel.getDayUrl());
        this.urlDateFormatBox.setSelectedCode(channel.getUrlDateFormat());
        this.scheduleStartTextField.setValues(channel.getScheduleStart());
        this.timeFormatsTextField.setValues(channel.getTimeFormat());
        this.daySkipWithBox.setSelectedCode(channel.getDaySkipToken());

        // Token rows 1 to 5 read channel token indexes 0 to 4, the same mapping getChannel uses
        // when writing back.
        this.token1TypeBox.setSelectedCode(channel.getTokenType(0));
        this.token1StartTextField.setValues(channel.getTokenStart(0));
        this.token1StopTextField.setText(channel.getTokenStop(0));

        this.token2TypeBox.setSelectedCode(channel.getTokenType(1));
        this.token2StartTextField.setValues(channel.getTokenStart(1));
        this.token2StopTextField.setText(channel.getTokenStop(1));

        this.token3TypeBox.setSelectedCode(channel.getTokenType(2));
        this.token3StartTextField.setValues(channel.getTokenStart(2));
        this.token3StopTextField.setText(channel.getTokenStop(2));

        this.token4TypeBox.setSelectedCode(channel.getTokenType(3));
        this.token4StartTextField.setValues(channel.getTokenStart(3));
        this.token4StopTextField.setText(channel.getTokenStop(3));

        this.token5TypeBox.setSelectedCode(channel.getTokenType(4));
        this.token5StartTextField.setValues(channel.getTokenStart(4));
        this.token5StopTextField.setText(channel.getTokenStop(4));
    }

    /**
     * Keeps the channel's own stored type; the constructor uses this form when editing.
     */
    void primeFields(WebChannel channel) {
        primeFields(channel, channel.getType());
    }

    /**
     * Builds a preview of the day URL: the typed URL followed by a day marker. For code n it
     * appends 0 and for N it appends 1, so a URL ending in page= previews as page=0 or page=1. Any
     * other code is used as a date pattern applied to the current date.
     */
    private void setExampleDayUrl() {
        String t = this.dayUrlTextField.getText();
        String dp = null;
        if (this.urlDateFormatBox.getSelectedCode().equals("n")) {
            dp = t + "0";
        } else {
            if (this.urlDateFormatBox.getSelectedCode().equals("N")) {
                dp = t + "1";
            } else {
                try {
                    String key = this.urlDateFormatBox.getSelectedCode();
                    // A new formatter is built per call, using the default locale and time zone
                    // rather than the channel's time zone box.
                    SimpleDateFormat format = new SimpleDateFormat(key);
                    String d = format.format(new Date());
                    dp = t + d;
                } catch (Exception e) {
                    // An invalid pattern typed into the editable box ends here, and the exception
                    // message replaces the example so the user sees why it failed.
                    dp = e.getMessage();
                }
            }
        }
        this.dayURLexample.setText(dp);
    }

    /**
     * Matches the selected grabber label against the four grabber labels. Day-per-page and
     * week-per-page enable the EPG tab with opposite URL fields; the other two disable the tab,
     * and only the ChannelDialog.BBC label opens the EPG id field. An unmatched label changes
     * nothing.
     */
    private void enableEpg() {
        // With no selection there is nothing to match, so the current enablement is left as it is.
        if (grabberComboBox.getSelectedItem() == null) {
            return;
        }
        // Day per page turns on the day URL, its date format and the start day, and turns off the
        // EPG id, week URL and day-skip box.
        if (grabberComboBox.getSelectedItem().equals(
                ChannelDialog.DAY_PER_PAGE)) {
            tabbedPane.setEnabledAt(1, true);
            epgidTextField.setEnabled(false);
            epgidTextField.setFocusable(false);
            startDayBox.setEnabled(true);
            startDayBox.setFocusable(true);
            weekUrlTextField.setEnabled(false);
            weekUrlTextField.setFocusable(false);
            dayUrlTextField.setEnabled(true);
            dayUrlTextField.setFocusable(true);
            urlDateFormatBox.setEnabled(true);
            urlDateFormatBox.setFocusable(true);
            daySkipWithBox.setEnabled(false);
            daySkipWithBox.setFocusable(false);
        } else {
            // Week per page is the mirror case: week URL and day-skip box on, day URL and date
            // format off.
            if (grabberComboBox.getSelectedItem().equals(
                    ChannelDialog.WEEK_PER_PAGE)) {
                tabbedPane.setEnabledAt(1, true);
                epgidTextField.setEnabled(false);
                epgidTextField.setFocusable(false);
                startDayBox.setEnabled(true);
                startDayBox.setFocusable(true);
                weekUrlTextField.setEnabled(true);
                weekUrlTextField.setFocusable(true);
                dayUrlTextField.setEnabled(false);
                dayUrlTextField.setFocusable(false);
                urlDateFormatBox.setEnabled(false);
                urlDateFormatBox.setFocusable(false);
                daySkipWithBox.setEnabled(true);
                daySkipWithBox.setFocusable(true);
            } else {
                // These two branches leave the URL, date-format and day-skip fields as the
                // previous choice set them; with the EPG tab disabled they are out of reach
                // anyway.
                if (grabberComboBox.getSelectedItem().equals(
                        ChannelDialog.SINGLE_DAY_LONG_PROGRAMME)) {
                    tabbedPane.setEnabledAt(1, false);
                    epgidTextField.setEnabled(false);
                    epgidTextField.setFocusable(false);
                    startDayBox.setEnabled(false);
                    startDayBox.setFocusable(false);
                } else {
                    if (grabberComboBox.getSelectedItem().equals(
                            ChannelDialog.BBC)) {
                        tabbedPane.setEnabledAt(1, false);
                        epgidTextField.setEnabled(true);
                        epgidTextField.setFocusable(true);
                        startDayBox.setEnabled(false);
                        startDayBox.setFocusable(false);
                    }
                }
            }
        }
    }

    /**
     * A type with a seed plugin gets an editable id, the Find button and a fresh IdVerifier bound
     * to the channel and type. Otherwise the id field is locked, the verifier removed, and
     * getChannel uses the call sign as the id.
     */
    private void enableIdField() {
        if ((typeComboBox.getSelectedCode() != null)
                && (configModel.getSeedPlugin(typeComboBox.getSelectedCode()) != null)) {
            idFindButton.setEnabled(true);
            idTextField.setEnabled(true);
            idTextField.setFocusable(true);
            idInputVerifier =
                    new IdVerifier(channel, configModel, this,
                            typeComboBox.getSelectedCode());
            idTextField.setInputVerifier(idInputVerifier);
        } else {
            idFindButton.setEnabled(false);
            idTextField.setEnabled(false);
            idTextField.setFocusable(false);
            idInputVerifier = null;
            idTextField.setInputVerifier(idInputVerifier);
        }
    }

    /**
     * Opens the seed selector for the current type and, when it reports OK and a non-null station
     * id, puts that id in the field. Focus returns to the id field whether or not OK was pressed.
     */
    private void findId() throws Exception {
        String channelType = typeComboBox.getSelectedCode();
        SeedSelectorDialog ssd =
                new SeedSelectorDialog(this, configModel, channelType);
        ssd.setVisible(true);
        if (ssd.wasOkPressed()) {
            String id = ssd.getStationId();
            if (id != null) {
                idTextField.setText(id);
                if (idInputVerifier != null) {
                    // The boolean result is ignored; the call only runs the verifier's check on
                    // the newly inserted id.
                    idInputVerifier.verify(idTextField);
                }
            }
        }
        idTextField.requestFocus();
    }

    /**
     * A stream now-playing type disables the now-playing tab and any other type enables it. The
     * fields inside the tab are not touched.
     */
    private void enableNowPlaying() {
        if (nowTypeComboBox.getSelectedItem().equals(
                ChannelDialog.STREAM_NOW_PLAYING)) {
            // The count check skips the call until all three tabs exist, since setEnabledAt on a
            // missing index throws.
            if (tabbedPane.getTabCount() == 3) {
                tabbedPane.setEnabledAt(2, false);
            }
        } else {
            if (tabbedPane.getTabCount() == 3) {
                tabbedPane.setEnabledAt(2, true);
            }
        }
    }

    /**
     * Appends one row to a GridBagLayout panel, one component per column starting at 0. The last
     * component fills horizontally and spans the rest of the row; earlier ones keep their
     * preferred size. The constraints object carries the row counter between calls, so rows must
     * be added top to bottom through the same object.
     */
    private void addRow(GridBagConstraints constraints, JPanel panel,
            int span, JComponent... components) {
        // Incrementing before placing means the first row of a new constraints object, created
        // with gridy 0, lands in row 1.
        constraints.gridy++;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        // Insets are replaced on every call, so any insets set by the caller are not used.
        constraints.insets = WindowHelper.createLabelInsets();
        for (int i = 0; i < components.length; i++) {
            constraints.gridx = i;
            if (i == (components.length - 1)) {
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.gridwidth = GridBagConstraints.REMAINDER;
            } else {
                constraints.fill = GridBagConstraints.NONE;
                constraints.gridwidth = 1;
            }
            panel.add(components[i], constraints);
        }
    }

    /**
     * Hides and disposes without reading any field, so the channel keeps whatever a test button
     * may have written into it.
     */
    private void cancel() {
        ConfigTool.getLogger().info("Cancel button pressed");
        ConfigTool.getLogger().info("Closing window");
        okPressed = false;
        setVisible(false);
        dispose();
    }

    /**
     * Runs the five mandatory checks in order and stops at the first failure, leaving the dialog
     * open. It then writes the form into the channel and asks the config model for its images. A
     * failure there also keeps the dialog open, with only a printed stack trace. Only when all of
     * this succeeds is okPressed set and the dialog closed.
     */
    private void ok() {

        if (!callsignInputVerifier.verify(callSignTextField)) {
            return;
        }

        if (!nameInputVerifier.verify(nameTextField)) {
            return;
        }

        if (!descInputVerifier.verify(descTextField)) {
            return;
        }

        if (!urlInputVerifier.verify(urlTextField)) {
            return;
        }

        if (!iconInputVerifier.verify(iconTextField)) {
            return;
        }

        try {
            configModel.getImages(getChannel());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        ConfigTool.getLogger().info("OK button pressed");
        // The only place okPressed becomes true.
        okPressed = true;
        ConfigTool.getLogger().info("Closing window");
        setVisible(false);
        dispose();
    }

    /**
     * True only if the dialog was closed through ok(); read it after setVisible returns.
     */
    public boolean wasOkPressed() {
        return okPressed;
    }

    /**
     * Copies the form into the edited channel and returns it. Fields are written selectively:
     * now-playing details only for the web type, the EPG id only for the ChannelDialog.BBC label,
     * URLs by page mode, and schedule, start day, time zone and token rows only for day-per-page
     * or week-per-page. Values for other modes stay as they were on the channel.
     */
    public WebChannel getChannel() {
        // Types with a seed plugin use the id field; otherwise the call sign doubles as the id.
        if (idInputVerifier != null) {
            channel.setId(idTextField.getText());
        } else {
            channel.setId(callSignTextField.getText());
        }

        channel.setType(typeComboBox.getSelectedCode());
        channel.setName(nameTextField.getText());
        channel.setCallSign(callSignTextField.getText());
        channel.setDescription(descTextField.getText());
        channel.setTuneUrl(urlTextField.getText());
        channel.setIconUrl(iconTextField.getText());
        channel.setLang(langComboBox.getSelectedCode());
        channel.setNowPlayingType(nowTypeComboBox.getSelectedCode());
        if (nowTypeComboBox.getSelectedItem().equals(
                ChannelDialog.WEB_NOW_PLAYING)) {
            channel.setNowPlayingUrl(nowUrlTextField.getText());
            channel.setNowPlayingStart(nowStartTextField.getValues());
            channel.setNowPlayingStop(nowStopTextField.getText());
            channel.setNowPlayingSeparator(nowSeparatorTextField.getText());
        }
            // Trimming drops the trailing space that marks the week-per-page key, so both page
            // modes store the generic grabber class name and are told apart later by the week URL.
            String grabberType = grabberComboBox.getSelectedCode().trim();
            channel.setGrabberType(grabberType);
            if (grabberComboBox.getSelectedItem().equals(ChannelDialog.BBC)) {
                channel.setEpgId(epgidTextField.getText());
            }
            // Each page mode clears the other mode's URL, so only the URL for the saved mode
            // survives on the channel.
            if (grabberComboBox.getSelectedItem().equals(
                    ChannelDialog.WEEK_PER_PAGE)) {
                channel.setDaySkipToken(daySkipWithBox.getSelectedCode());
                channel.setWeekUrl(weekUrlTextField.getText());
                channel.setDayUrl("");
            }
            if (grabberComboBox.getSelectedItem().equals(
                    ChannelDialog.DAY_PER_PAGE)) {
                channel.setDayUrl(dayUrlTextField.getText());
                channel.setWeekUrl("");
                channel.setUrlDateFormat(urlDateFormatBox.getSelectedCode());
            }
            // Time zone and start day are written only here, so channels on the other two grabbers
            // keep the values they had, even if those boxes were changed.
            if (grabberComboBox.getSelectedItem().equals(
                    ChannelDialog.DAY_PER_PAGE)
                    || grabberComboBox.getSelectedItem().equals(
                            ChannelDialog.WEEK_PER_PAGE)) {
                channel.setStartDay(startDayBox.getSelectedCode());
                channel.setTimeZone(timeZoneBox.getSelectedCode());
                channel.setScheduleStart(scheduleStartTextField.getValues());
                channel.setStartDay(startDayBox.getSelectedCode());
                channel.setTimeFormat(timeFormatsTextField.getValues());

                channel.setTokenType(0, token1TypeBox.getSelectedCode());
                channel.setTokenStart(0, token1StartTextField.getValues());
                channel.setTokenStop(0, token1StopTextField.getText());
                channel.setTokenType(1, token2TypeBox.getSelectedCode());
                channel.setTokenStart(1, token2StartTextField.getValues());
                channel.setTokenStop(1, token2StopTextField.getText());
                channel.setTokenType(2, token3TypeBox.getSelectedCode());
                channel.setTokenStart(2, token3StartTextField.getValues());
                channel.setTokenStop(2, token3StopTextField.getText());
                channel.setTokenType(3, token4TypeBox.getSelectedCode());
                channel.setTokenStart(3, token4StartTextField.getValues());
                channel.setTokenStop(3, token4StopTextField.getText());
                channel.setTokenType(4, token5TypeBox.getSelectedCode());
                channel.setTokenStart(4, token5StartTextField.getValues());
                channel.setTokenStop(4, token5StopTextField.getText());
            }
        // Returns the same instance given to the constructor, not a copy.
        return channel;
    }

    /**
     * Keys are the strings 0 to 6 for fixed days, plus an empty key whose label is the today
     * entry: eight entries in all.
     */
    public static HashMap<String, String> getDaysOfWeek() {
        if (ChannelDialog.daysOfWeek == null) {
            ChannelDialog.daysOfWeek = new HashMap<String, String>();
            ChannelDialog.daysOfWeek.put("", ResourceHelper
                    .getString("day.of.week.today"));
            for (int i = 0; i < 7; i++) {
                ChannelDialog.daysOfWeek.put(String.valueOf(i), ResourceHelper
                        .getString("day.of.week." + i));
            }
        }
        return ChannelDialog.daysOfWeek;
    }

    /**
     * Every time zone ID the JVM reports, used as both code and label, so the box shows raw IDs.
     */
    public static HashMap<String, String> getTimeZones() {
        if (timezones == null) {
            ChannelDialog.timezones = new HashMap<String, String>();
            for (String id : TimeZone.getAvailableIDs()) {
                ChannelDialog.timezones.put(id, id);
            }
        }
        return ChannelDialog.timezones;
    }

    /**
     * Keyed by language code. Locales that share a language collapse into one entry, a later put
     * overwriting an earlier one with the same display name in the default locale.
     */
    public static HashMap<String, String> getLangs() {
        if (ChannelDialog.langs == null) {
            langs = new HashMap<String, String>();
            for (Locale locale : Locale.getAvailableLocales()) {
                langs.put(locale.getLanguage(), locale.getDisplayLanguage());
            }
        }
        return langs;
    }

    /**
     * Four entries. The two generic keys differ only by a trailing space, which lets one class
     * appear as two choices; getChannel trims the space off and primeFieldsExceptType adds it back
     * when a week URL is stored.
     */
    public static HashMap<String, String> getGrabberTypes() {
        if (grabberTypes == null) {
            grabberTypes = new HashMap<String, String>();
            grabberTypes.put(DEFAULT_GRABBER,
                    ChannelDialog.SINGLE_DAY_LONG_PROGRAMME);
            grabberTypes.put(BBC_GRABBER, ChannelDialog.BBC);
            grabberTypes.put(GENERIC_GRABBER, ChannelDialog.DAY_PER_PAGE);
            grabberTypes.put(GENERIC_GRABBER + " ",
                    ChannelDialog.WEEK_PER_PAGE);
        }
        return grabberTypes;
    }

    /**
     * Codes web and stream mapped to their labels; getChannel and enableNowPlaying compare the
     * labels.
     */
    public static HashMap<String, String> getNowPlayingTypes() {
        if (nowPlayingTypes == null) {
            nowPlayingTypes = new HashMap<String, String>();
            nowPlayingTypes.put("web", WEB_NOW_PLAYING);
            nowPlayingTypes.put("stream", STREAM_NOW_PLAYING);
        }
        return nowPlayingTypes;
    }

    /**
     * Six token codes, including the empty one for an unused row; the day-skip box uses the same
     * map.
     */
    public static HashMap<String, String> getTokenTypes() {
        if (ChannelDialog.tokenTypes == null) {
            ChannelDialog.tokenTypes = new HashMap<String, String>();
            ChannelDialog.tokenTypes.put("", ChannelDialog.UNUSED);
            ChannelDialog.tokenTypes.put("starttime", ChannelDialog.START_TIME);
            ChannelDialog.tokenTypes.put("title", ChannelDialog.TITLE);
            ChannelDialog.tokenTypes.put("description", ChannelDialog.DESCRIPTION);
            ChannelDialog.tokenTypes.put("descriptionurl", ChannelDialog.DESCRIPTION_URL);
            ChannelDialog.tokenTypes.put("stoptime", ChannelDialog.END_TIME);
        }
        return ChannelDialog.tokenTypes;
    }

    /**
     * An instance method because it needs the config model, but it fills the static cache, so the
     * first dialog to succeed decides the types for every later dialog. A failure is logged and
     * null is returned.
     */
    public HashMap<String, String> getChannelTypes() {
        if (channelTypes == null) {
            try {
                channelTypes = configModel.getChannelTypes();
            } catch (Exception e) {
                ConfigTool.getLogger().log(Level.SEVERE,
                        "Failed to get channel types", e);
            }
        }
        return channelTypes;
    }

    /**
     * Four day markers: n and N, which setExampleDayUrl previews as 0 and 1, and two
     * SimpleDateFormat patterns. Because the box is editable, other patterns can be typed besides
     * these.
     */
    public static HashMap<String, String> getDayMarkers() {
        if (dayMarkerMetaData == null) {
            dayMarkerMetaData = new HashMap<String, String>();
            dayMarkerMetaData.put("n", "Numbered 0-6");
            dayMarkerMetaData.put("N", "Numbered 1-7");
            dayMarkerMetaData.put("M/d/yyyy", "M/d/yyyy e.g. 12/31/2009");
            dayMarkerMetaData.put("d.MM.yyyy", "d.MM.yyyy e.g. 31.12.2009");
        }
        return dayMarkerMetaData;
    }
}
