/*
 * Keeps a shared registry of plugins by id and loads a seed's properties from a cache file,
 * falling back to the subclass's getSeedProps when the cache is empty. Subclasses also supply a
 * root node and its branches, which test prints as an indented tree.
 */
package uk.co.pellator.configdb;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.TreeSet;

import uk.co.pellator.logger.LoggingManager;

public abstract class SeedPlugin implements Serializable {

	/**
	 * Shared by every subclass. Registering an id again replaces the earlier plugin, and an
	 * unknown id gives null.
	 */
	private static HashMap<String, SeedPlugin> plugins = new HashMap<String, SeedPlugin>();

	protected SeedPlugin() {
		;
	}

	public static SeedPlugin getPlugin(String id) {
		return plugins.get(id);
	}

	public static void registerPlugin(String id, SeedPlugin plugin) {
		plugins.put(id, plugin);
	}

	private String getSeedFileName(String seedName) {
		String installDir = LoggingManager.getInstallDirectory();
		// The install directory is joined with no separator, so it must end in one. For example,
		// "/opt/app/" and "BBC1" give "/opt/app/cache/BBC1.props".
		return installDir + "cache" + File.separator + seedName + ".props";
	}

	PropertiesFile getSeedProperties(String seedName) throws Exception {
		String cachedName = getSeedFileName(seedName);
		PropertiesFile seedProps = new PropertiesFile(cachedName, false);
		if (seedProps.isEmpty()) {
			seedProps = getSeedProps(seedName);
		}
		// Runs on both paths, so properties that were read from the cache are also committed back
		// to the same path.
		seedProps.commit(cachedName, new SeedPropertiesLayout(seedName));
		return seedProps;
	}

	protected abstract PropertiesFile getSeedProps(String seedName) throws Exception;

	protected abstract SeedNode getRoot();

	protected abstract TreeSet<SeedNode> getBranches(SeedNode node) throws Exception;

	protected void test() throws Exception {
		SeedNode root = getRoot();
		int depth = 0;
		expandBranch(depth, root);
	}

	protected void expandBranch(int depth, SeedNode node) throws Exception {
		String spaces = "                                                   ";
		// A depth above 51, the length of spaces, makes substring throw.
		String indent = spaces.substring(0, depth);
		System.out.println(indent + node.getName());
		TreeSet<SeedNode> subBranches = getBranches(node);
		for (SeedNode branch : subBranches) {
			// Skips a child whose URL equals its parent's, which keeps a self-link from recursing
			// without end.
			if (branch.getUrl().equals(node.getUrl())) {
				continue;
			}
			if (!branch.isStation()) {
				expandBranch(depth + 1, branch);
			} else {
				// Stations print at the parent's indent, not one deeper.
				System.out.println(indent + branch);
			}
		}
	}

	protected String convertToCallsign(String title) {
		String callsign = "";
		// Keeps only letters and digits, so "Radio 1 (UK)" becomes "Radio1UK". An empty title
		// gives "".
		for (int i = 0; i < title.length(); i++) {
			if (Character.isLetterOrDigit(title.charAt(i))) {
				callsign += title.charAt(i);
			}
		}
		return callsign;
	}
}
