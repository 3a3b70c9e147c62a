/*
 * Removes one lineup entry after confirmation, identifying it by physical channel number rather
 * than by channel object. performViewAction reads that number and the matching WebChannel from a
 * LineupChannelProvider, using the channel only to word the prompt. performControllerAction passes
 * the number to ConfigModel.deleteChannelFromLineup, and updateView reports it to
 * LineupChannelListener.lineupChannelDeleted. The int field channel holds the number, with -1
 * meaning no selection.
 */
package uk.co.pellator.config.actions;

import java.text.MessageFormat;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

@SuppressWarnings("serial")
public class DeleteLineupChannelAction extends
    BaseAction<LineupChannelListener> {

  private static final String LABEL = ResourceHelper
      .getString("actions.dellineupchannel.label");

  private static final String TOOLTIP = ResourceHelper
      .getString("actions.dellineupchannel.tooltip");

  private static final String ICON = ResourceHelper
      .getString("actions.dellineupchannel.icon");

  private static final String NULL_PROVIDER_MSG = ResourceHelper
      .getString("actions.dellineupchannel.nullprovider.msg");

  private static final String NULL_MODEL_MSG = ResourceHelper
      .getString("actions.dellineupchannel.nullmodel.msg");

  private static final String CONFIRM_MSG = ResourceHelper
      .getString("actions.dellineupchannel.confirm.msg");

  private static final String CONFIRM_TITLE = ResourceHelper
      .getString("actions.dellineupchannel.confirm.title");

  private static final String OP_NAME = ResourceHelper
      .getString("actions.dellineupchannel.operation.name");

  private static final String ACCELERATOR = ResourceHelper
      .getString("actions.dellineupchannel.accelerator");

  private static final String MNEMONIC = ResourceHelper
      .getString("actions.dellineupchannel.mnemonic");

  private static final String NOT_SELECTED_MSG = ResourceHelper
      .getString("actions.dellineupchannel.notselected.msg");

  private LineupChannelProvider channelProvider;

  private final ConfigModel model;

  private int channel;

  public DeleteLineupChannelAction(final ConfigFrame view,
      final ConfigModel model, final LineupChannelProvider provider) {
    super(view, LABEL, TOOLTIP, ICON, ACCELERATOR, MNEMONIC, OP_NAME);
    if (provider == null) {
      throw new IllegalArgumentException(NULL_PROVIDER_MSG);
    }
    if (model == null) {
      throw new IllegalArgumentException(NULL_MODEL_MSG);
    }
    this.model = model;
    channelProvider = provider;
    // -1 is the no-selection value that performViewAction tests for.
    channel = -1;
  }

  // Returns a confirmation message for the delete of the provided channel
  private String getConfirmMessage(final WebChannel channel) {
    // Construct the confirm message
    String callSign = channel.getCallSign();
    String name = channel.getName();
    // MessageFormat puts the call sign in {0} and the name in {1}; the channel must be non-null
    // here.
    return MessageFormat.format(CONFIRM_MSG, callSign, name);
  }

  // Check if user wants to delete the channel - or cancel it
  protected boolean performViewAction() {
    channel = channelProvider.getLineupPhyChanNo();
    // Both values are read before the check, and the channel is used only when the number is not
    // -1.
    WebChannel lineupChannel = channelProvider.getLineupChannel();
    // Selection is judged by the number alone, so this relies on the provider returning a non-null
    // channel whenever the number is not -1. A -1 throws IllegalStateException, while declining
    // the prompt returns false.
    if (channel != -1) {
      String confirmMessage = getConfirmMessage(lineupChannel);
      return (isOkToProceed(CONFIRM_TITLE, confirmMessage));
    } else {
      throw new IllegalStateException(NOT_SELECTED_MSG);
    }
  }

  // Delete the channel from the lineup
  protected void performControllerAction() throws Exception {
    ConfigTool.getLogger().info("User deleted channel");
    // The model receives only the number read in performViewAction, not the WebChannel.
    model.deleteChannelFromLineup(channel);
  }

  // Inform view of the result
  protected void updateView(final LineupChannelListener view,
      final boolean result) {
    // Listeners get only the number, which stays -1 until a selection has been read.
    view.lineupChannelDeleted(result, channel);
  }
}
