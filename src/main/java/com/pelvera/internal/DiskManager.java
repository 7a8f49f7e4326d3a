package com.pelvera.internal;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
* Handles interactions with the disk for the disk-backed cache.
*/
@TargetApi(Build.VERSION_CODES.KITKAT)
class DiskManager {

	/*
	 * @return		The base directory under which all cache files are kept.
	 */
	private File getCacheDir(String subDirectory) {
		// Each cache gets its own sub-directory under the app's cache directory.
		return new File(XoneService.getInstance().getCacheDir(), subDirectory);
	}

	public File createCacheFile(String subDirectory, String filePrefix, String fileSuffix) {
		// Names are prefix + random UUID + "." + suffix, e.g. "img_<uuid>.json" for "img_" and
		// "json". A null prefix becomes empty and a null suffix gives "<uuid>..xcc". This only
		// builds a File object; nothing is created on disk.
		return getCacheFile(subDirectory, (filePrefix != null ? filePrefix : "") +
			UUID.randomUUID().toString() +
			"." +
			(fileSuffix != null ? fileSuffix : ".xcc"));
	}

	/*
	 * @param 	file 	The cache file to be deleted.
	 */
	public boolean deleteFile(File file) {
		// Returns false when the file is missing or could not be deleted.
		return file.delete();
	}

	/*
	 * Gets a file relative to the current internal application directory.
	 *
	 * @param fileName Relative address of the file w.r.t. the current application's file directory
	 *
	 * @return File resolved at the given address
	 */
	public File getApplicationFile(String fileName) {
		return new File(XoneService.getInstance().getFilesDir(), fileName);
	}

    /*
     * @return		The file created at that path
     */
	public File getCacheFile(String subDirectory, String pathName) {
		return new File(getCacheDir(subDirectory), pathName);
	}

	/*
	 * @return		All files under the cache directory
	 */
	public List<File> getCacheFiles(String subDirectory) {
		ArrayList<File> files = new ArrayList<>();
		File cacheDir = getCacheDir(subDirectory);
		// A missing directory yields an empty list.
		if (cacheDir.exists()) Collections.addAll(files, cacheDir.listFiles());
		return files;
	}

	/*
	 * @param 	file 	File to be read
	 *
	 * @return  String	Contents of the file.
	 */
	public String readFile(File file) throws IOException {
		final StringBuilder sb;
		try (FileInputStream inputStream = new FileInputStream(file);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Line terminators come back as "\n", with one added after the last line, so
				// "a\r\nb" reads as "a\nb\n". Deserializers must accept this.
				sb.append(line).append("\n");
			}
		}
		return sb.toString();
	}

	/*
	 * @param 	file 	File to be written.
	 * @param 	data 	String to be written to the file.
	 */
	public void writeFile(File file, String data) throws IOException {
		// Check if the file's directory exists and if not, create it.
		if (!file.getParentFile().exists()) {
			// mkdir creates a single level, so this relies on the app cache directory already
			// existing.
			if (!file.getParentFile().mkdir())
				throw new FileNotFoundException("Unable to create directory: " + file.getParentFile());
		}

		// An existing file is truncated; closing the writer flushes the data.
		try (FileOutputStream fileOutputStream = new FileOutputStream(file);
		     BufferedWriter buffWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8))) {
			buffWriter.write(data);
		}
	}
}
