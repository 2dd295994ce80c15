/*
 * Static helpers that read a whole file or classpath resource into a byte array and write a byte
 * array to a file. Every method synchronizes on the class, so calls never overlap; the instancia
 * field only supplies a Class for resource lookups.
 */
package belvadex.core.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	
	static FileUtil instancia = new FileUtil();
	
	public static synchronized byte[] readFile(String path) throws IOException {
		File file = new File(path);
		InputStream is = new FileInputStream(file);
		try {
			long length = file.length();

			if (length > Integer.MAX_VALUE) {
				throw new IOException(file.getAbsoluteFile() + " too large");
			}

			byte[] bytes = new byte[(int)length];

			int n = 0;
			int offset = 0;

			// read may return fewer bytes than asked, so the loop repeats until the array is full
			// or the stream ends; a file that shrank after its length was taken falls short and
			// fails below.
			while (offset < bytes.length && (n = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += n;
			}

			if (offset < bytes.length) {
				throw new IOException("Could not completely read file " + file.getName());
			}

			return bytes;
		} finally {
			is.close();
		}
	}
	
	/**
	 * Returns null for a missing resource, unlike readResource, which throws.
	 */
	public static synchronized InputStream openResource(String path) {
		return instancia.getClass().getResourceAsStream(path);
	}
	
	public static synchronized byte[] readResource(String path) throws IOException {
        InputStream in = instancia.getClass().getResourceAsStream(path);
        if (in == null) throw new IOException("Resource not found: " + path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        byte buf[] = new byte[512];
        try {
            while ((c = in.read(buf)) > 0) out.write(buf,0,c);
        } finally {
            in.close();
        }
		byte[] result = out.toByteArray();
		out.close();
        return result;
    }

	public static synchronized void writeFile(String path, byte[] data) throws IOException {
		FileOutputStream fo = new FileOutputStream(new File(path));
		DataOutputStream so = new DataOutputStream(fo);
		// Null data still creates or truncates the file to zero bytes.
		if (data != null) 
			so.write(data, 0, data.length);
		so.close();
		fo.close();
	}

}
