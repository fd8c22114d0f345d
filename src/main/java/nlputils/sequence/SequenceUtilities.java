package nlputils.sequence;

import java.util.List;

public class SequenceUtilities
{
	/**
	 * The tokens joined by single spaces.
	 */
	public static String getStrFromToks(List<String> toks)
	{
		// An empty list gives an empty string.
		return String.join(" ", toks);
	}
}
