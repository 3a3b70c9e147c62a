package uk.co.pellator.config.view;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

import uk.co.pellator.config.ConfigTool;
import uk.co.pellator.config.model.ConfigModel;
import uk.co.pellator.configdb.SeedNode;
import uk.co.pellator.gui.view.EscapeKeyListener;
import uk.co.pellator.gui.view.ResourceHelper;
import uk.co.pellator.gui.view.WindowHelper;

/**
 * Modal dialog browsing a channel type's seed tree. Folders are fetched from the seed plugin the
 * first time they are opened. OK is enabled only while a station is selected; after the dialog
 * closes, the caller reads wasOkPressed and then getStationId.
 */
@SuppressWarnings("serial")
public final class SeedSelectorDialog extends JDialog {

    private static final String TITLE               = ResourceHelper
                                                         .getString("config.gui.seedselector.title");
    private static final String OK_BUTTON_LABEL     = ResourceHelper
                                                         .getString("config.gui.seedselector.ok.button.label");
    private static final String CANCEL_BUTTON_LABEL = ResourceHelper
                                                         .getString("config.gui.seedselector.cancel.button.label");
    private static final String BRANCH_ERROR_MSG    = ResourceHelper
                                                         .getString("config.gui.seedselector.branch.error.msg");

    private final ConfigModel   configModel;
    private final String        type;
    private final JTree         tree;
    private final JButton       okButton;
    private boolean             okPressed           = false;
    private String              stationId           = null;

    /**
     * The root's branches are fetched here, so a seed plugin that cannot be reached fails the
     * construction and the caller reports it.
     */
    public SeedSelectorDialog(ChannelDialog owner, ConfigModel configModel, String type)
            throws Exception {
        super(owner, MessageFormat.format(TITLE, type), true);
        this.configModel = configModel;
        this.type = type;
        ConfigTool.getLogger().info("Building seed selector dialog for " + type);

        SeedTreeNode root = new SeedTreeNode(configModel.getRoot(type));
        loadBranches(root);
        // Asking each node whether it allows children shows an unopened folder as a folder.
        tree = new JTree(new DefaultTreeModel(root, true));
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.expandRow(0);

        okButton = new JButton(OK_BUTTON_LABEL);
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                ok();
            }
        });
        JButton cancelButton = new JButton(CANCEL_BUTTON_LABEL);
        cancelButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        });

        EscapeKeyListener keyListener = new EscapeKeyListener(cancelButton);
        tree.addKeyListener(keyListener);
        okButton.addKeyListener(keyListener);
        cancelButton.addKeyListener(keyListener);
        getRootPane().setDefaultButton(okButton);

        tree.addTreeWillExpandListener(new TreeWillExpandListener() {

            public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                SeedTreeNode node = (SeedTreeNode) event.getPath().getLastPathComponent();
                if (!node.loaded && !openBranch(node)) {
                    throw new ExpandVetoException(event);
                }
            }

            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });
        tree.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent e) {
                okButton.setEnabled(getSelectedStation() != null);
            }
        });

        JScrollPane treeScroller = new JScrollPane(tree);
        treeScroller.setPreferredSize(new Dimension(400, 400));
        JPanel buttonPanel = WindowHelper.createButtonPanel(okButton, cancelButton);

        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        GridBagConstraints constraints =
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, WindowHelper.createCenterInsets(), 0, 0);
        contentPane.add(treeScroller, constraints);
        constraints.gridy++;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.NONE;
        contentPane.add(buttonPanel, constraints);

        pack();
        WindowHelper.centerDialog(this);
        ConfigTool.getLogger().info("Built seed selector dialog");
    }

    public boolean wasOkPressed() {
        return okPressed;
    }

    /**
     * The id of the station chosen with OK, or null when the dialog was cancelled.
     */
    public String getStationId() {
        return stationId;
    }

    /**
     * Adds the node's branches below it and marks it loaded. A branch pointing back at its
     * parent's URL is left out, as the seed plugins' own tree walk does.
     */
    private void loadBranches(SeedTreeNode node) throws Exception {
        for (SeedNode branch : configModel.getBranches(type, node.getSeedNode())) {
            if (!branch.getUrl().equals(node.getSeedNode().getUrl())) {
                node.add(new SeedTreeNode(branch));
            }
        }
        node.loaded = true;
    }

    /**
     * Fetches a folder's branches when it is first opened. A failure is shown and the folder stays
     * unloaded, so opening it again retries.
     */
    private boolean openBranch(SeedTreeNode node) {
        try {
            loadBranches(node);
            ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
            return true;
        } catch (Exception e) {
            ConfigTool.getLogger().log(Level.SEVERE, "Failed to open seed branch " + node, e);
            node.removeAllChildren();
            JOptionPane.showMessageDialog(this, MessageFormat.format(BRANCH_ERROR_MSG, node),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    private SeedNode getSelectedStation() {
        Object selected = tree.getLastSelectedPathComponent();
        if (selected == null) {
            return null;
        }
        SeedNode seedNode = ((SeedTreeNode) selected).getSeedNode();
        return seedNode.isStation() ? seedNode : null;
    }

    private void ok() {
        ConfigTool.getLogger().info("OK button pressed");
        stationId = getSelectedStation().getStationId();
        okPressed = true;
        setVisible(false);
        dispose();
    }

    private void cancel() {
        ConfigTool.getLogger().info("Cancel button pressed");
        okPressed = false;
        setVisible(false);
        dispose();
    }

    /**
     * Shows the seed's name; stations are leaves, every other node a folder.
     */
    private static final class SeedTreeNode extends DefaultMutableTreeNode {

        private boolean loaded = false;

        SeedTreeNode(SeedNode seedNode) {
            super(seedNode, !seedNode.isStation());
        }

        SeedNode getSeedNode() {
            return (SeedNode) getUserObject();
        }

        @Override
        public String toString() {
            return getSeedNode().getName();
        }
    }
}
