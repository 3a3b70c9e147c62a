package uk.co.pellator.configdb;

import java.util.Comparator;
import java.util.HashMap;

/**
 * How PropertiesFile.commit lays out a file: a head and a tail comment, comments before and after
 * given keys, and the order of the keys. Comments may span several lines; a null comment or map
 * writes nothing.
 */
public abstract class PropertiesFileLayout {

	public abstract String getHeadComment();

	public abstract String getTailComment();

	/**
	 * Comments written before the property of each key.
	 */
	public abstract HashMap<String, String> getPrePropComments();

	/**
	 * Comments written after the property of each key.
	 */
	public abstract HashMap<String, String> getPostPropComments();

	/**
	 * Orders the keys, which are Strings. By default they are sorted as text.
	 */
	public Comparator getComparator() {
		return new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {
				return ((String)o1).compareTo((String)o2);
			}

		};
	}
}
