/*
 * Holds the program's version string in a shared instance and returns it plainly or in a form
 * suited to file names.
 */
package uk.co.pellator.utils;

public class Version {

	public static Version instance = new Version("0.9.4");

	private String version;
	
	public Version(String version) {
		this.version = version;
	}
	
	@Override
	public String toString() {
		return version;
	}
	
	public static String version() {
		return instance.toString();
	}
	
	/**
	 * For "0.9.4" this returns "v0_9_4".
	 */
	public static String fileVersion() {
		// change dots to underscores
		return "v"+instance.toString().replace('.', '_');
	}
	
	public static void main(String args[]) {
		System.out.println(instance);
	}
}
