/*
 * Reads and writes a score table stored as NUL-terminated UTF-8 strings. Four header fields (name,
 * owner, level, extra info) come first, followed by records of three strings, the first of which
 * is a whole-number score. load rebuilds records and widens maxScore and minScore as scores
 * arrive, and toBytes writes the same layout back.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScoreTable {

	public final boolean load(byte[] abyte0, int version) throws Exception {
		dataVersion = version;
		records = new Vector();
		int j = 0;
		int k = 0;
		String aString[] = null;
		for (int l = 0; l < abyte0.length; l++)
			if (abyte0[l] == 0) {
				byte abyte1[] = new byte[l - j];
				System.arraycopy(abyte0, j, abyte1, 0, abyte1.length);
				String s = new String(abyte1, "UTF-8");
				// After the fourth field k jumps to 6, so records fall on k 6 to 8, then 9 to 11,
				// with k % 3 == 0 starting each one. Bytes after the last NUL are ignored.
				if (k >= 4) {
					if (k % 3 == 0) {
						if (aString != null)
							records.addElement(aString);
						aString = new String[3];
					}
					aString[k % 3] = s;
					if (k % 3 == 0) {
						long l1;
						if ((l1 = Long.parseLong(aString[0])) > maxScore)
							maxScore = l1;
						if (l1 < minScore)
							minScore = l1;
					}
				} else if (k == 0)
					name = s;
				else if (k == 1)
					owner = s;
				else if (k == 2)
					level = Integer.parseInt(s);
				else if (k == 3) {
					extraInfo = s;
					k = 5;
				}
				j = l + 1;
				k++;
			}

		if (aString != null)
			records.addElement(aString);
		// At most one record is dropped, the first, and only when the count has reached
		// maxRecords.
		if (records.size() >= maxRecords)
			records.removeElementAt(0);
		loaded = true;
		return true;
	}

	public final byte[] toBytes() {
		ByteArrayOutputStream bytearrayoutputstream = null;
		try {
			bytearrayoutputstream = new ByteArrayOutputStream();
			bytearrayoutputstream.write(name.getBytes("UTF-8"));
			bytearrayoutputstream.write(0);
			bytearrayoutputstream.write(owner.getBytes("UTF-8"));
			bytearrayoutputstream.write(0);
			bytearrayoutputstream
					.write(String.valueOf(level).getBytes("UTF-8"));
			bytearrayoutputstream.write(0);
			bytearrayoutputstream.write(extraInfo.getBytes("UTF-8"));
			bytearrayoutputstream.write(0);
			for (int i = 0; i < records.size(); i++) {
				String as[] = (String[]) records.elementAt(i);
				for (int j = 0; j < as.length; j++) {
					bytearrayoutputstream.write(as[j].getBytes("UTF-8"));
					bytearrayoutputstream.write(0);
				}

			}

			return bytearrayoutputstream.toByteArray();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (bytearrayoutputstream != null)
				try {
					bytearrayoutputstream.close();
				} catch (IOException ioexception) {
				}
		}
		return null;
	}

	public String name;

	public long maxScore;

	public long minScore;

	public boolean loaded;

	public String owner;

	public int level;

	public int maxRecords;

	public String extraInfo;

	public Vector records;

	public int dataVersion;

	public ScoreTable() {
		maxRecords = 22;
		extraInfo = "";
	}
}
