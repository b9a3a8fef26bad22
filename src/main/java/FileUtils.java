import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Removes what an interrupted earlier collection left for this server in the performance
	 * folder: the <yyyyMMdd>_<server> folders, which a finished collection zips and deletes.
	 */
	public static void cleanupFolder(File perfFolder, String vcenterServer) {
		File[] leftovers = perfFolder.listFiles();
		if (leftovers == null) {
			return;
		}
		for (int i = 0; i < leftovers.length; i++) {
			if (leftovers[i].isDirectory() && leftovers[i].getName().endsWith("_" + vcenterServer)) {
				deleteDirectory(leftovers[i]);
			}
		}
	}

	public static boolean deleteDirectory(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				deleteDirectory(files[i]);
			}
		}
		return folder.delete();
	}

	public static void moveFile(String from, String to) throws IOException {
		Files.move(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
