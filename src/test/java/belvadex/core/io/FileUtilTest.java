/*
 * Round-trips bytes through writeFile and readFile, and checks readResource on a classpath
 * resource.
 */
package belvadex.core.io;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class FileUtilTest {

	@Test
	public void writeThenReadGivesTheBytesBack() throws Exception {
		File file = File.createTempFile("fileutil", ".bin");
		file.deleteOnExit();
		// Includes 0 and 255 so that byte values at both ends must come back unchanged.
		byte data[] = {0, 1, 2, (byte)255};
		FileUtil.writeFile(file.getPath(), data);
		assertArrayEquals(data, FileUtil.readFile(file.getPath()));
	}

	@Test
	public void readResourceReadsAResource() throws Exception {
		assertEquals("test=testca.der\n", new String(FileUtil.readResource("/resources/ca.properties")));
	}

}
