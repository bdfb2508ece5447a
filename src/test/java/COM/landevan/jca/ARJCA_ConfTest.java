package COM.landevan.jca;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * The settings reader on a file of its own, in a JVM where the provider has not opened
 * ~/arjca.conf (the reader keeps the first file it opens).
 */
public class ARJCA_ConfTest
{
	@Test
	public void findsEachKeyInItsOwnSectionOnly() throws Exception
	{
		File file = new File("target/sections.conf");
		FileWriter text = new FileWriter(file);
		text.write("[First]\nShared=1\n\n[Second]\nOther=2\n\n[Long]\n");
		for (int i = 0; i < 500; i++)
			text.write("; a comment that makes the file longer than the reader's first mark\n");
		text.write("Last=4\n");
		text.close();

		ARJCA_Conf conf = new ARJCA_Conf(file.getPath());
		assertEquals(2, conf.GetObjectInt("Second", "Other"));
		// not taken from the next section
		assertEquals("", conf.GetObjectStr("First", "Other"));
		// a missing key counts as -1, like a missing file
		assertEquals(-1, conf.GetObjectInt("Second", "Nowhere"));
		// reading the whole file leaves the next lookups working
		assertEquals("", conf.GetObjectStr("Long", "Missing"));
		assertEquals(4, conf.GetObjectInt("Long", "Last"));
		assertEquals(1, conf.GetObjectInt("First", "Shared"));
	}
}
