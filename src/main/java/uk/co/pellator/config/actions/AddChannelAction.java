/*
 * Adds a new channel in three steps. performViewAction opens ChannelDialog on an empty WebChannel
 * and keeps the dialog's result in the channel field. performControllerAction passes that field to
 * ConfigModel.addChannel, and updateView reports the outcome and the same channel to a
 * ChannelListener. The channel field is the only state the steps share, so the last two read
 * whatever the most recent dialog produced.
 */
package uk.co.pellator.config.actions;

import javax.swing.JFrame;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ChannelDialog;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

/**
 * The provided channel identifies the channel to add and the listeners are
 * updated if the channel is added.
 */
@SuppressWarnings("serial")
public class AddChannelAction extends BaseAction<ChannelListener> {

  private static final String LABEL = ResourceHelper
      .getString("actions.addchannel.label");

  private static final String TOOLTIP = ResourceHelper
      .getString("actions.addchannel.tooltip");

  private static final String ICON = ResourceHelper
      .getString("actions.addchannel.icon");

  private static final String NULL_PROVIDER_MSG = ResourceHelper
      .getString("actions.addchannel.nullprovider.msg");

  private static final String NULL_MODEL_MSG = ResourceHelper
      .getString("actions.addchannel.nullmodel.msg");

  private static final String CONFIRM_MSG = ResourceHelper
      .getString("actions.addchannel.confirm.msg");

  private static final String CONFIRM_TITLE = ResourceHelper
      .getString("actions.addchannel.confirm.title");

  private static final String OP_NAME = ResourceHelper
      .getString("actions.addchannel.operation.name");

  private static final String ACCELERATOR = ResourceHelper
      .getString("actions.addchannel.accelerator");

  private static final String MNEMONIC = ResourceHelper
      .getString("actions.addchannel.mnemonic");

  private static final String NOT_SELECTED_MSG = ResourceHelper
      .getString("actions.addchannel.notselected.msg");
      
  private ChannelProvider channelProvider;

  private final ConfigModel model;

  private WebChannel channel;

  /**
   * Both provider and model must be non-null; a null for either throws IllegalArgumentException
   * with a resource-bundle message, after the base constructor has already run.
   */
  public AddChannelAction(final ConfigFrame view, final ConfigModel model,
      final ChannelProvider provider) {
    super(view, LABEL, TOOLTIP, ICON, ACCELERATOR, MNEMONIC, OP_NAME);
    if (provider == null) {
      throw new IllegalArgumentException(NULL_PROVIDER_MSG);
    }
    if (model == null) {
      throw new IllegalArgumentException(NULL_MODEL_MSG);
    }
    this.model = model;
    channelProvider = provider;
  }

  // Check if user wants to add the channel - or cancel it
  protected boolean performViewAction() {
    JFrame dialogFrame = getParentFrame();
    // A fresh channel is made on each run, so an earlier or cancelled dialog leaves nothing
    // behind. The false flag is the one EditChannelAction passes as true when it opens the dialog
    // on an existing channel.
    channel = new WebChannel();
    ChannelDialog dialog = new ChannelDialog(dialogFrame, channel, false, model);
    dialog.setVisible(true);
    // Cancel returns false without touching the model. OK with a null channel from the dialog
    // throws IllegalStateException instead of adding null.
    if (dialog.wasOkPressed()) {
      channel = dialog.getChannel();
      if (channel != null) {
        return true;
      } else {
        throw new IllegalStateException(NOT_SELECTED_MSG);
      }
    } else {
      return false;
    }
  }

  // Add the channel to the model
  protected void performControllerAction() throws Exception {
    ConfigTool.getLogger().info("User confirmed channel add");
    // Uses the channel stored by performViewAction; any exception from the model propagates
    // through the throws clause.
    model.addChannel(channel);
  }

  // Inform view of the result
  protected void updateView(final ChannelListener view, final boolean result) {
    // Passes the same object the dialog returned, so listeners see exactly the channel that was
    // added or attempted.
    view.channelAdded(result, channel);
  }
}
