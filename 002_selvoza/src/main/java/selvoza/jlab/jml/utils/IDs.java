/*
 * Builds a unique name by appending or raising a trailing "_N" suffix: getUniqueString reads each
 * list entry's suffix with getID and compares its base with removeID.
 */
package selvoza.jlab.jml.utils;

import processing.core.PApplet;

public class IDs {

	public static final String getUniqueString(String name, String[] nameList, boolean mustBeEnumerated)
	{
		StringBuilder builder = new StringBuilder();
		boolean duplicateFound = false;
		if(nameList==null) return name;
		int maxID = -1;
		for(String entry : nameList)
		{
			String stringID = getID(entry);
			if(stringID!=null && removeID(entry).equals(name))
			{
				// substring(1) drops the underscore, so "tree_3" yields 3.
				int id = Integer.parseInt(stringID.substring(1));
				maxID = Math.max(id, maxID);
			}
			else if(stringID==null && entry.equals(name))
			{
				duplicateFound = true;
			}
		}
		int finalID = maxID + 1;
		builder.append(name);
		// Against ["tree_3"], "tree" gives "tree_4"; against ["tree"], finalID is 0 and the
		// duplicate gives "tree_0".
		if(mustBeEnumerated || finalID>0 || (!mustBeEnumerated && duplicateFound)) builder.append("_").append(finalID);
		return builder.toString();
	}

	public static final String removeID(String name)
	{
		return name.replaceFirst("[_][0-9]+$", "");
	}

	public static final String getID(String name)
	{
		String[] results = PApplet.match(name, "[_][0-9]+$");
		return results!=null? results[0] : null;
	}
}
