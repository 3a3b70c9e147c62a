/*
 * Moves the selected lineup entry down. performViewAction reads the physical channel number and
 * its WebChannel from a LineupChannelProvider, with no confirmation prompt.
 * performControllerAction passes the number to ConfigModel.moveDownLineupChannel. updateView
 * reports the move as an edit through LineupChannelListener.lineupChannelEdited, using the number
 * and channel read earlier.
 */
package uk.co.pellator.config.actions;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

@SuppressWarnings("serial")
public class MoveDownLineupChannelAction extends
    BaseAction<LineupChannelListener> {

  private static final String LABEL = ResourceHelper
      .getString("actions.movedownlineupchannel.label");

  private static final String TOOLTIP = ResourceHelper
      .getString("actions.movedownlineupchannel.tooltip");

  private static final String ICON = ResourceHelper
      .getString("actions.movedownlineupchannel.icon");

  private static final String NULL_PROVIDER_MSG = ResourceHelper
      .getString("actions.movedownlineupchannel.nullprovider.msg");

  private static final String NULL_MODEL_MSG = ResourceHelper
      .getString("actions.movedownlineupchannel.nullmodel.msg");

  private static final String OP_NAME = ResourceHelper
      .getString("actions.movedownlineupchannel.operation.name");

  private static final String ACCELERATOR = ResourceHelper
      .getString("actions.movedownlineupchannel.accelerator");

  private static final String MNEMONIC = ResourceHelper
      .getString("actions.movedownlineupchannel.mnemonic");

  private static final String NOT_SELECTED_MSG = ResourceHelper
      .getString("actions.movedownlineupchannel.notselected.msg");

  private LineupChannelProvider channelProvider;

  private final ConfigModel model;

  private int phyChanNo;

  private WebChannel channel;

  public MoveDownLineupChannelAction(final ConfigFrame view,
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
    // -1 is the no-selection value that performViewAction rejects.
    phyChanNo = -1;
    channel = null;
  }

  // Get the lineup channel selected by the user
  protected boolean performViewAction() {
    phyChanNo = channelProvider.getLineupPhyChanNo();
    // The channel is read only so that updateView can pass it on. The number alone decides whether
    // a selection exists, so -1 throws IllegalStateException even when a channel is returned.
    channel = channelProvider.getLineupChannel();
    if (phyChanNo != -1) {
      return true;
    } else {
      throw new IllegalStateException(NOT_SELECTED_MSG);
    }
  }

  // Move the channel down the lineup
  protected void performControllerAction() throws Exception {
    ConfigTool.getLogger().info("User deleted channel");
    // Only the number goes to the model.
    model.moveDownLineupChannel(phyChanNo);
  }

  // Inform view of the result
  protected void updateView(final LineupChannelListener view,
      final boolean result) {
    // Reported as an edit because LineupChannelListener has no separate move callback. The number
    // passed is the one read before the model call, not the entry's new position.
    view.lineupChannelEdited(result, phyChanNo, channel);
  }
}
