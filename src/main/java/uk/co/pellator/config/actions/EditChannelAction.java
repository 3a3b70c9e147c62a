/*
 * Edits the channel selected in a ChannelProvider through ChannelDialog. performViewAction records
 * the selection's call sign and id, then opens the dialog on a new WebChannel built from it.
 * performControllerAction passes the old call sign, old id and edited channel to
 * ConfigModel.editChannel, and updateView hands the edited channel to
 * ChannelListener.channelEdited. These three fields carry the state between the steps.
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
 * The provided channel identifies the channel to edit and the listeners are
 * updated if the channel is edited.
 */
@SuppressWarnings("serial")
public class EditChannelAction extends BaseAction<ChannelListener> {

  private static final String LABEL = ResourceHelper
      .getString("actions.editchannel.label");

  private static final String TOOLTIP = ResourceHelper
      .getString("actions.editchannel.tooltip");

  private static final String ICON = ResourceHelper
      .getString("actions.editchannel.icon");

  private static final String NULL_PROVIDER_MSG = ResourceHelper
      .getString("actions.editchannel.nullprovider.msg");

  private static final String NULL_MODEL_MSG = ResourceHelper
      .getString("actions.editchannel.nullmodel.msg");

  private static final String CONFIRM_MSG = ResourceHelper
      .getString("actions.editchannel.confirm.msg");

  private static final String CONFIRM_TITLE = ResourceHelper
      .getString("actions.editchannel.confirm.title");

  private static final String OP_NAME = ResourceHelper
      .getString("actions.editchannel.operation.name");

  private static final String ACCELERATOR = ResourceHelper
      .getString("actions.editchannel.accelerator");

  private static final String MNEMONIC = ResourceHelper
      .getString("actions.editchannel.mnemonic");

  private static final String NOT_SELECTED_MSG = ResourceHelper
      .getString("actions.editchannel.notselected.msg");

  private ChannelProvider channelProvider;

  private final ConfigModel model;

  private WebChannel channel;

  /**
   * The call sign and id as they were before the dialog, kept because the dialog may return a
   * channel with different values.
   */
  private String oldCallSign;
  
  private String oldId;

  public EditChannelAction(final ConfigFrame view, final ConfigModel model,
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
    // All three fields start null and are set only once performViewAction finds a selection.
    channel = null;
    oldCallSign = null;
    oldId = null;
  }

  // Check if user wants to edit the channel - or cancel it
  protected boolean performViewAction() {
    JFrame dialogFrame = getParentFrame();
    // A selection is required here, as in the delete action.
    channel = channelProvider.getChannel();
    // No selection throws IllegalStateException before any dialog opens.
    if (channel == null) {
      throw new IllegalStateException(NOT_SELECTED_MSG);
    }
    // Captured before the dialog opens, so the original values survive whatever the user changes.
    oldCallSign = channel.getCallSign();
    oldId = channel.getId();
    // The dialog works on a new WebChannel built from the selection rather than on the provider's
    // object; the true flag is the one AddChannelAction passes as false.
    channel = new WebChannel(channel);
    ChannelDialog dialog = new ChannelDialog(dialogFrame, channel, true, model);
    dialog.setVisible(true);
    // Cancel returns false with the old values recorded but the model untouched; OK with a null
    // result throws IllegalStateException.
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

  // Store the edited channel in the model
  protected void performControllerAction() throws Exception {
    ConfigTool.getLogger().info("User confirmed edit channel");
    // The old call sign and id go to the model alongside the edited channel, so all three must
    // come from the same performViewAction run.
    model.editChannel(oldCallSign, oldId, channel);
  }

  // Inform view of the result
  protected void updateView(final ChannelListener view, final boolean result) {
    // Passes the channel returned by the dialog, not the provider's original.
    view.channelEdited(result, channel);
  }
}
