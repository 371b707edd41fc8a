/*
 * Reads tables of the games' data file: count elements of one width starting at a byte offset,
 * big-endian like GameCanvas's value table. The caller passes the whole resource name.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ResourceLoader {

	static byte[] loadBytes(String path, int offset, int count) throws IOException {
		return read(path, offset, count);
	}

	static short[] loadShorts(String path, int offset, int count) throws IOException {
		byte data[] = read(path, offset, count * 2);
		short values[] = new short[count];
		for (int i = 0; i < count; i++) {
			values[i] = (short) ((data[i * 2] << 8) | (data[i * 2 + 1] & 0xff));
		}
		return values;
	}

	static int[] loadInts(String path, int offset, int count) throws IOException {
		byte data[] = read(path, offset, count * 4);
		int values[] = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = (data[i * 4] << 24) | ((data[i * 4 + 1] & 0xff) << 16) | ((data[i * 4 + 2] & 0xff) << 8) | (data[i * 4 + 3] & 0xff);
		}
		return values;
	}

	/**
	 * Skips to offset and reads length bytes fully; a missing file or a short one throws.
	 */
	private static byte[] read(String path, int offset, int length) throws IOException {
		InputStream in = ResourceLoader.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		DataInputStream data = new DataInputStream(in);
		try {
			while (offset > 0) {
				int skipped = data.skipBytes(offset);
				if (skipped <= 0) {
					throw new IOException(path);
				}
				offset -= skipped;
			}
			byte bytes[] = new byte[length];
			data.readFully(bytes);
			return bytes;
		} finally {
			data.close();
		}
	}
}
