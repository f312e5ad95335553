/*
 * Part of the stand-in server (see Server): reads the data files it starts from (stubs/server/data).
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Data {
	/** The bytes of a data file (a photo). */
	public static byte[] bytes(String name) {
		Path path = Paths.get(System.getProperty("standin.data", "stubs/server/data"), name);
		try {
			return Files.readAllBytes(path);
		} catch (IOException e) {
			throw new IllegalStateException("the stand-in server can't read " + path, e);
		}
	}

	/** The lines of a data file that are neither empty nor comments ("#"). */
	public static List<String> lines(String name) {
		Path path = Paths.get(System.getProperty("standin.data", "stubs/server/data"), name);
		List<String> lines = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
				if (!line.isBlank() && !line.startsWith("#")) lines.add(line);
			}
		} catch (IOException e) {
			throw new IllegalStateException("the stand-in server can't read " + path, e);
		}
		return lines;
	}
}
