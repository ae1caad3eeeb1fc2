/*
 * Builds score tables as NUL-separated UTF-8 text, four header fields and then three per record,
 * and checks what ScoreTable reads from them and writes back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ScoreTableTest {
	/**
	 * Record i gets score 100 + i, so three records give 100, 101 and 102, the maxScore checked
	 * below.
	 */
	private static byte[] table(int records) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The \0007 is an octal NUL escape followed by the digit 7, which comes back as level 7.
		StringBuffer s = new StringBuffer("Arena\0Ann\0007\0season 1\0");
		for (int i = 0; i < records; i++) {
			s.append(100 + i).append("\0p").append(i).append("\0d\0");
		}
		out.write(s.toString().getBytes("UTF-8"));
		return out.toByteArray();
	}

	@Test
	public void loadsAndWritesBackATable() throws Exception {
		ScoreTable t = new ScoreTable();
		t.load(table(3), 2);
		assertEquals("Arena", t.name);
		assertEquals(7, t.level);
		assertEquals(3, t.records.size());
		assertEquals(102, t.maxScore);
		assertArrayEquals(table(3), t.toBytes());
	}

	@Test
	public void aFullTableDropsItsOldestRecord() throws Exception {
		ScoreTable t = new ScoreTable();
		// Of 22 records scored 100 to 121, 21 are kept and the one scored 100 is gone.
		t.load(table(22), 1);
		assertEquals(21, t.records.size());
		assertEquals("101", ((String[]) t.records.elementAt(0))[0]);
	}
}
