/*
 * Deletes the channel selected in a ChannelProvider once the user confirms. performViewAction
 * reads the selection, builds a prompt from its call sign and name, and asks isOkToProceed.
 * performControllerAction then calls ConfigModel.deleteChannel on the stored channel, and
 * updateView passes it to ChannelListener.channelDeleted. The channel field is null from
 * construction until a selection is read.
 */
package uk.co.pellator.config.actions;

import java.text.MessageFormat;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

/**
 * The provided channel identifies the channel to delete and the listeners are
 * updated if the channel is deleted.
 */
@SuppressWarnings("serial")
public class DeleteChannelAction extends BaseAction<ChannelListener> {

  private static final String LABEL = ResourceHelper
      .getString("actions.delchannel.label");

  private static final String TOOLTIP = ResourceHelper
      .getString("actions.delchannel.tooltip");

  private static final String ICON = ResourceHelper
      .getString("actions.delchannel.icon");

  private static final String NULL_PROVIDER_MSG = ResourceHelper
      .getString("actions.delchannel.nullprovider.msg");

  private static final String NULL_MODEL_MSG = ResourceHelper
      .getString("actions.delchannel.nullmodel.msg");

  private static final String CONFIRM_MSG = ResourceHelper
      .getString("actions.delchannel.confirm.msg");

  private static final String CONFIRM_TITLE = ResourceHelper
      .getString("actions.delchannel.confirm.title");

  private static final String OP_NAME = ResourceHelper
      .getString("actions.delchannel.operation.name");

  private static final String ACCELERATOR = ResourceHelper
      .getString("actions.delchannel.accelerator");

  private static final String MNEMONIC = ResourceHelper
      .getString("actions.delchannel.mnemonic");

  private static final String NOT_SELECTED_MSG = ResourceHelper
      .getString("actions.delchannel.notselected.msg");
      
  private ChannelProvider channelProvider;

  private final ConfigModel model;

  private WebChannel channel;

  public DeleteChannelAction(final ConfigFrame view, final ConfigModel model,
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
    channel = null;
  }

  // Returns a confirmation message for the delete of the provided channel
  private String getConfirmMessage(final WebChannel channel) {
    // Construct the confirm message
    String callSign = channel.getCallSign();
    // The channel must be non-null, which performViewAction checks before calling. MessageFormat
    // puts the call sign in {0} and the name in {1} of the bundle's pattern.
    String name = channel.getName();
    return MessageFormat.format(CONFIRM_MSG, callSign, name);
  }

  // Check if user wants to delete the channel - or cancel it
  protected boolean performViewAction() {
    // The selection is read again on every run. A null selection throws IllegalStateException,
    // while declining the prompt returns false and leaves the model untouched.
    channel = channelProvider.getChannel();
    if (channel != null) {
      String confirmMessage = getConfirmMessage(channel);
      return (isOkToProceed(CONFIRM_TITLE, confirmMessage));
    } else {
      throw new IllegalStateException(NOT_SELECTED_MSG);
    }
  }

  // Delete the channel from the model
  protected void performControllerAction() throws Exception {
    ConfigTool.getLogger().info("User deleted channel");
    // Deletes the channel stored by performViewAction, so that step must have run and returned
    // true.
    model.deleteChannel(channel);
  }

  // Inform view of the result
  protected void updateView(final ChannelListener view, final boolean result) {
    // The listener receives the channel read in performViewAction, whatever the result flag says.
    view.channelDeleted(result, channel);
  }
}
