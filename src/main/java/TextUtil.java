/**
 * Helpers for the markup of server dialogs: "<tag(opt)(opt:value)...>text".
 */
public final class TextUtil {
	// The chat history that popup texts are copied to
	public static ChatScreen chatHistory;

	// The index of the '>' that closes the leading tag; option values may hold '<' and '>'
	public static int attributesEnd(String markup) {
		int depth = 0;
		for (int i = 1; i < markup.length(); i++) {
			char c = markup.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')' && depth > 0) {
				depth--;
			} else if (c == '>' && depth == 0) {
				return i;
			}
		}
		return markup.length() - 1;
	}

	// The value of the option "(name...)" of the markup's leading tag, or null
	public static String option(String markup, String name) {
		int i = markup.indexOf(name);
		return i < 0 || i > attributesEnd(markup) ? null : markup.substring(i + name.length(), markup.indexOf(')', i));
	}

	/**
	 * Splits two "[command]label" options into {left command, left label, right command, right
	 * label}; an empty side gives nulls.
	 */
	public static String[] splitOptions(String left, String right) {
		String[] options = new String[4];
		splitOption(left, options, 0);
		splitOption(right, options, 2);
		return options;
	}

	private static void splitOption(String option, String[] options, int i) {
		if (option.length() == 0) {
			return;
		}
		int end = option.startsWith("[") ? option.indexOf(']') : -1;
		options[i] = end > 0 ? option.substring(1, end) : "";
		options[i + 1] = option.substring(end + 1);
	}

	// Loads the images that the markup's "(im:name,name)" option names into GameMain.imageCache
	public static void preload(String markup) {
		String names = option(markup, "(im:");
		if (names == null) {
			return;
		}
		GameMain.textParser.startTokens(names, 0, ",");
		String name;
		while ((name = GameMain.textParser.nextToken()) != null) {
			GameMain.getImage(name);
		}
	}
}
