/**
 * Decodes one comma-separated text record into public fields, picking which fields to fill from a
 * one-character type code. Tokens come from the shared GameMain.textParser, which is started on
 * the line before any token is read. Any key found is then resolved against
 * PetBattleMenu.pendingMessages, a shared list of alternating name and value entries. Each entry
 * in that list either defines a pair or is looked up and replaced by its stored value.
 */
public final class RecordParser
{
	public char type;
	public int sequence;
	public int count;
	public int level;
	public String key;
	public String label;
	public String hint;
	public String subtitle;
	public int posX;
	public int posY;
	public int tileSize;
	public int duration;
	public String extraText;

	/**
	 * Returns the parsed value, or 33 when the token is null or empty; a non-numeric token throws
	 * NumberFormatException up to parseFields.
	 */
	private static int parseIntOrDefault33(String s)
	{
		if (s != null && !"".equals(s))
		{
			return Integer.parseInt(s);
		}
		return 33;
	}

	/**
	 * Works like parseIntOrDefault33 but falls back to 39.
	 */
	private static int parseIntOrDefault39(String s)
	{
		if (s != null && !"".equals(s))
		{
			return Integer.parseInt(s);
		}
		return 39;
	}


	/**
	 * Nothing is reset first, so any field a record type does not assign keeps its value from an
	 * earlier call on this object.
	 */
	public final void parseFields(String line, int baseSeq)
	{
		try
		{
			// charAt throws StringIndexOutOfBoundsException for a line shorter than 7 characters,
			// and the catch below does not handle that.
			type = line.charAt(6);
			GameMain.textParser.startTokens(line, 8, ",");
			// The first token is an offset added to baseSeq; for example, baseSeq 100 and token
			// "5" give sequence 105.
			sequence = baseSeq + Integer.parseInt(GameMain.textParser.nextToken());

			if (type == '0')
			{
				count = Integer.parseInt(GameMain.textParser.nextToken());
				hint = GameMain.textParser.nextToken();
				subtitle = GameMain.textParser.nextToken();
				label = GameMain.textParser.nextToken();
				key = GameMain.textParser.nextToken();
				level = Integer.parseInt(GameMain.textParser.nextToken());
			} else if (type == '1')
			{
				count = Integer.parseInt(GameMain.textParser.nextToken());
				level = Integer.parseInt(GameMain.textParser.nextToken());
				label = GameMain.textParser.nextToken();
			} else if (type == '2')
			{
				count = Integer.parseInt(GameMain.textParser.nextToken());
				key = GameMain.textParser.nextToken();
				hint = GameMain.textParser.nextToken();
				subtitle = GameMain.textParser.nextToken();
				label = GameMain.textParser.nextToken();
				level = Integer.parseInt(GameMain.textParser.nextToken());
			} else if (type == '3')
			{
				count = Integer.parseInt(GameMain.textParser.nextToken());
				level = Integer.parseInt(GameMain.textParser.nextToken());
				key = GameMain.textParser.nextToken();
				label = GameMain.textParser.nextToken();
			} else if (type == '4')
			{
				count = Integer.parseInt(GameMain.textParser.nextToken());
			} else if (type == '5')
			{
				count = Integer.parseInt(GameMain.textParser.nextToken());
			} else if (type == '6')
			{
				count = Integer.parseInt(GameMain.textParser.nextToken());
			} else if (type == '7')
			{
				label = GameMain.textParser.nextToken();
				duration = Integer.parseInt(GameMain.textParser.nextToken());
			} else if (type == '8')
			{
				// The label is everything after the line's first comma, kept whole, including any
				// further commas.
				label = line.substring(line.indexOf(",") + 1);
			} else if (type == 'e')
			{
				label = line.substring(line.indexOf(",") + 1);
			} else if (type == 'a')
			{
				key = GameMain.textParser.nextToken();
				tileSize = Integer.parseInt(GameMain.textParser.nextToken());
				count = Integer.parseInt(GameMain.textParser.nextToken());
			} else if (type == 'b')
			{
				key = GameMain.textParser.nextToken();
				posX = parseIntOrDefault33(GameMain.textParser.nextToken());
				posY = parseIntOrDefault39(GameMain.textParser.nextToken());
				count = Integer.parseInt(GameMain.textParser.nextToken());
			} else if (type != 'c')
			{
				if (type == 's')
				{
					label = GameMain.textParser.nextToken();
					posX = parseIntOrDefault33(GameMain.textParser.nextToken());
					posY = parseIntOrDefault39(GameMain.textParser.nextToken());
				} else if (type == 'z')
				{
					count = Integer.parseInt(GameMain.textParser.nextToken());
					label = GameMain.textParser.nextToken();
					// A missing or empty label falls back to fixed default text.
					if (label == null || "".equals(label)) {
							label = "正常";
					}
				} else if (type == 'x')
				{
					count = Integer.parseInt(GameMain.textParser.nextToken());
					posX = parseIntOrDefault33(GameMain.textParser.nextToken());
					posY = parseIntOrDefault39(GameMain.textParser.nextToken());
					duration = Integer.parseInt(GameMain.textParser.nextToken());
					extraText = GameMain.textParser.nextToken();
				} else if (type == 'r')
				{
					String val;
					// An empty count token stores -1 instead of throwing.
					if ((val = GameMain.textParser.nextToken()) == null || "".equals(val)) {
						count = -1;
					}
					else {
						count = Integer.parseInt(val);
					}
					duration = Integer.parseInt(GameMain.textParser.nextToken());
				} else if (type == 'y')
				{
					count = Integer.parseInt(GameMain.textParser.nextToken());
					String val = GameMain.textParser.nextToken();
					// The third token decides where the value goes: "m" puts it in subtitle, and
					// anything else puts it in hint.
					if("m".equals(GameMain.textParser.nextToken())) {
						subtitle = val;
					} else {
						hint = val;
					}
					level = Integer.parseInt(GameMain.textParser.nextToken());
				} else if (type == 'q')
				{
					posX = Integer.parseInt(GameMain.textParser.nextToken());
				}
				else if (type == 'h')
				{
					count = Integer.parseInt(GameMain.textParser.nextToken());
					label = GameMain.textParser.nextToken();
			    }
			 }
			// Empty strings become null, so an absent hint or subtitle is null and never an empty
			// string.
			if ("".equals(hint)) {
				hint = null;
			}
			if ("".equals(subtitle)) {
				subtitle = null;
			}
			if (key != null) {
				// Keys and values are stored as pairs; a key containing char 21 defines "name\u0015value"
				int sep;
				if ((sep = key.indexOf(21)) > -1)
				{
					// 40 entries is 20 pairs, so the oldest pair at indices 0 and 1 is dropped to
					// make room. Index 1 is removed first so that index 0 still holds that pair's
					// name.
					if (PetBattleMenu.pendingMessages.size() >= 40)
					{
						PetBattleMenu.pendingMessages.removeElementAt(1);
						PetBattleMenu.pendingMessages.removeElementAt(0);
					}
					boolean found = false;
					for (int i = 0; i < PetBattleMenu.pendingMessages.size(); i += 2) {
						if (PetBattleMenu.pendingMessages.elementAt(i).equals(key.substring(0, sep))) {
							PetBattleMenu.pendingMessages.setElementAt(key = key.substring(sep + 1), i + 1);
							found = true;
							break;
						}
					}
					if (!found)
					{
						PetBattleMenu.pendingMessages.addElement(key.substring(0, sep));
						PetBattleMenu.pendingMessages.addElement(key = key.substring(sep + 1));
					}
				}
				else {
					// Look up the stored value and move the pair to the end (most recently used)
					int i;
					// The scan runs backward over names only, at even indices, starting from the
					// most recent pair.
					for (i = PetBattleMenu.pendingMessages.size() - 2; i >= 0; i -= 2) {
						if (key.equals(PetBattleMenu.pendingMessages.elementAt(i))) {
							String name;
							name = (String)PetBattleMenu.pendingMessages.elementAt(i);
							key = (String)PetBattleMenu.pendingMessages.elementAt(i + 1);
							PetBattleMenu.pendingMessages.removeElementAt(i);
							PetBattleMenu.pendingMessages.removeElementAt(i);
							PetBattleMenu.pendingMessages.addElement(name);
							PetBattleMenu.pendingMessages.addElement(key);
							break;
						}
					}
					// i only ends below 0 when no pair matched, so an unknown name sets key to
					// null.
					if (i < 0) {
						key = null;
					}
				}
			}
		} catch (NumberFormatException e)
		{
			// Only number errors are caught here, and fields assigned before the bad token keep
			// their new values.
			e.printStackTrace();
		}
	}
}
