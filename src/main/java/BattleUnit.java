import java.util.Vector;

/**
 * A person, NPC or monster on the map or in battle. For now it holds the static store that the
 * server's entry records (packet type 125) feed and that the sprites are built from.
 */
public final class BattleUnit {
	// Pairs: the entry id (a numeric String), then its data (byte[])
	public static Vector codeEntries = new Vector();
	// The entry asked of the server; an empty type-125 packet marks it done
	public static Object current;

	public static void putRecord(String id, byte[] data) {
		int i = codeEntries.indexOf(id);
		if (i >= 0) {
			codeEntries.setElementAt(data, i + 1);
		} else {
			codeEntries.addElement(id);
			codeEntries.addElement(data);
		}
	}
}
