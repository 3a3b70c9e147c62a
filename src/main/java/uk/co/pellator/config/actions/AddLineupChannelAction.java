/*
 * Adds the channel chosen in a ChannelProvider to the lineup. performViewAction reads the
 * selection into the channel field with no dialog or confirmation. performControllerAction passes
 * it to ConfigModel.addChannelToLineup and keeps the returned int in lineupPosition. updateView
 * then hands both fields to LineupChannelListener.lineupChannelAdded.
 */
package uk.co.pellator.config.actions;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.config.view.ConfigFrame;
import uk.co.pellator.configdb.WebChannel;
import uk.co.pellator.gui.actions.BaseAction;
import uk.co.pellator.gui.view.ResourceHelper;

@SuppressWarnings("serial")
public class AddLineupChannelAction extends
    BaseAction<LineupChannelListener> {

  private static final String LABEL = ResourceHelper
      .getString("actions.addlineupchannel.label");

  private static final String TOOLTIP = ResourceHelper
      .getString("actions.addlineupchannel.tooltip");

  private static final String ICON = ResourceHelper
      .getString("actions.addlineupchannel.icon");

  private static final String NULL_PROVIDER_MSG = ResourceHelper
      .getString("actions.addlineupchannel.nullprovider.msg");

  private static final String NULL_MODEL_MSG = ResourceHelper
      .getString("actions.addlineupchannel.nullmodel.msg");

  private static final String CONFIRM_MSG = ResourceHelper
      .getString("actions.addlineupchannel.confirm.msg");

  private static final String CONFIRM_TITLE = ResourceHelper
      .getString("actions.addlineupchannel.confirm.title");

  private static final String OP_NAME = ResourceHelper
      .getString("actions.addlineupchannel.operation.name");

  private static final String ACCELERATOR = ResourceHelper
      .getString("actions.addlineupchannel.accelerator");

  private static final String MNEMONIC = ResourceHelper
      .getString("actions.addlineupchannel.mnemonic");

  private static final String NOT_SELECTED_MSG = ResourceHelper
      .getString("actions.addlineupchannel.notselected.msg");

  private ChannelProvider channelProvider;

  private final ConfigModel model;

  private WebChannel channel;

  private int lineupPosition;

  /**
   * Rejects a null provider or model with IllegalArgumentException, the same checks the other
   * actions make.
   */
  public AddLineupChannelAction(final ConfigFrame view,
      final ConfigModel model, final ChannelProvider provider) {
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

  // Get the channel selected by the user
  protected boolean performViewAction() {
    // A non-null selection proceeds at once; no selection throws IllegalStateException instead of
    // returning false.
    channel = channelProvider.getChannel();
    if (channel != null) {
      return true;
    } else {
      throw new IllegalStateException(NOT_SELECTED_MSG);
    }
  }

  // Add the channel to the lineup
  protected void performControllerAction() throws Exception {
    ConfigTool.getLogger().info("User confirmed channel add");
    // The model's return value is stored so updateView can pass it to the listener as the physical
    // channel number; it stays 0 until an add completes.
    lineupPosition = model.addChannelToLineup(channel);
  }

  // Inform view of the result
  protected void updateView(final LineupChannelListener view,
      final boolean result) {
    // Reports the channel read in performViewAction together with the position from the model.
    view.lineupChannelAdded(result, lineupPosition, channel);
  }
}
