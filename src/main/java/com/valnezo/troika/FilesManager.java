/*
 * Static file and asset helpers for native code, which gets loaded data back through the native
 * setJavaReturnedBytes callback rather than through return values. init must run first with an
 * Activity, because the asset and app-path methods read mContext. A path counts as an asset when
 * it contains "assets"; that prefix is stripped before AssetManager.open. Byte loads pass through
 * getBytesFromInputStream, which appends a terminating zero byte. Results are reported as ints
 * (1/0 or 0/-1) instead of booleans.
 */
package com.valnezo.troika;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FilesManager {
	/**
	 * Set only by init; until then every mContext call throws, which the catching methods turn
	 * into logged errors and fallback values.
	 */
	private static Activity mContext = null;

	public static void init(final Activity c) {
		mContext = c;
	}

	// Hands loaded file data over to the native side.
	public static native void setJavaReturnedBytes(byte[] bytes);

	/**
	 * Returns the app's files directory with a trailing slash, creating it if absent; if anything
	 * throws, tmpDir stays "" and the result is just "/". Callers such as unzip append file names
	 * directly, relying on that slash.
	 */
	public static String getInternalMemoryPath() {
		String tmpDir = "";
		try {
			tmpDir = mContext.getFilesDir().getAbsolutePath();

			File file = new File(tmpDir);

			if (!file.exists()) {
				Log.v("", "internal folder does not exist, creating...");
				file.mkdirs();

				if (!file.exists()) {
					Log.v("", "grds");
				}

			}
		} catch (final Exception e) {
			Log.e("RRR", "RRR:getInternalMemoryPath", e);
		}

		return tmpDir + "/";
	}

	/**
	 * Builds <external storage>/Android/data/<package>/files/ with a trailing slash and creates it
	 * if missing; returns "" if an exception occurs before the path is assigned.
	 */
	public static String getExternalMemoryPath() {
		String externalPath = "";
		try {
			File file = Environment.getExternalStorageDirectory();

			file = new File(file.getAbsolutePath() + "/Android/data/");

			externalPath = file + "/" + mContext.getPackageName() + "/files/";

			File dir = new File(externalPath);

			if (!dir.exists()) {
				Log.v("", "external folder does not exist, creating...");
				dir.mkdirs();
			}

		} catch (final Exception e) {
			Log.e("RRR", "getExternalMemoryPath", e);
		}

		return externalPath;
	}

	/**
	 * Same directory as getExternalMemoryPath, but it is only created when storage is mounted
	 * writable; otherwise only a warning is logged.
	 */
	public static void initExternalStorage() {

		final String tmpDir = Environment.getExternalStorageDirectory() + "/Android/data/" + mContext.getPackageName() + "/files/";

		Log.d("RRR", "INIT EXTERNAL STORAGE: " + tmpDir);

		if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
			Log.w("RRR", "RRR: Storage not available or read only");
		}else {
			try {
				final File folder = new File(tmpDir);
				if (!folder.exists()) {
					folder.mkdirs();
				}
			} catch (final Exception e) {

			}
		}
	}

	/**
	 * Returns 1 only for an existing directory; a missing path or a regular file both give 0.
	 */
	public static int doesFolderExist(String aFolderName) {
		final File folder = new File(aFolderName);
		int exist = 0;
		if (folder.isDirectory()) {
			exist = 1;
		}

		return exist;
	}

	/**
	 * Returns 0 once mkdir has been called on a missing path, whatever mkdir reports; a path that
	 * already exists gives -1, the same value as an exception.
	 */
	public static int createFolder(String aFolderName) {
		final File folder = new File(aFolderName);
		int create_ok = -1;

		try {
			if (!folder.exists()) {
				folder.mkdir();
				create_ok = 0;
			}

		}
		catch (final Exception e) {
			create_ok = -1;
			Log.e("RRR", "Error creating directory", e);
		}

		return create_ok;
	}

	/**
	 * Same return convention as createFolder, but mkdirs also creates missing parent directories.
	 */
	public static int createPath(String aFolderName) {
		final File folder = new File(aFolderName);
		int create_ok = -1;

		try {
			if (!folder.exists()) {
				folder.mkdirs();
				create_ok = 0;
			}

		}
		catch (final Exception e) {
			create_ok = -1;
			Log.e("RRR", "Error creating directory", e);
		}

		return create_ok;
	}

	/**
	 * The regex strips a leading "assets" plus any slashes, so "assets/img/a.png" becomes
	 * "img/a.png"; paths without "assets" return 0 without any lookup.
	 */
	public static int doesFileExistInAssets(String fileName) {
		int ret = 0;

		if (fileName.contains("assets")) {
			fileName = fileName.replaceAll("^(assets)[\\/]*", "");

			try {
				mContext.getAssets().open(fileName).close();
				ret = 1;
			}catch (final IOException e) {
			}
		}

		return ret;
	}

	/**
	 * Always answers through the native callback when the name contains "assets": the
	 * zero-terminated bytes on success, a single zero byte on IOException, null on other
	 * exceptions. Names without "assets" send nothing.
	 */
	public static void loadFileFromAssets(String fileName) {
		try {

			if (fileName.contains("assets")) {
				fileName = fileName.replaceAll("^assets[\\/]+", "");

				byte[] data = null;

				try (final InputStream is = mContext.getAssets().open(fileName)) {
					data = getBytesFromInputStream(is);

					setJavaReturnedBytes(data);

				} catch (final IOException e) {
					Log.e("RRR", "Loading file " + fileName, e);
					data = new byte[1];
					setJavaReturnedBytes(data);
				}
			}

		} catch (final Exception e) {
			setJavaReturnedBytes(null);
			Log.e("RRR", "loadFileFromAssets", e);
		}
	}

	/**
	 * File.list returns null when the path is not a readable directory, so callers must handle
	 * null.
	 */
	public static String[] list(String aPath) {
		final File f = new File(aPath);
		return f.list();
	}
	
	public static String[] listDirectories(String aPath) {
		final File f = new File(aPath);

		// Each name is resolved against the listed directory so that isDirectory checks the child,
		// not a path relative to the working directory.
		final String[] directories = f.list(new FilenameFilter() {
		    public boolean accept(File current, String name) {
		        return new File(current, name).isDirectory();
		    }
		});
		return directories;
	}

	public static String[] listFiles(String aPath) {
		final File f = new File(aPath);

		final String[] files = f.list(new FilenameFilter() {
		    public boolean accept(File current, String name) {
		        return !new File(current, name).isDirectory();
		    }
		});
		return files;
	}

	/**
	 * Same loading as loadFileFromAssets, but the outcome is the return value: 0 after the bytes
	 * were delivered, -1 otherwise, with nothing sent to native code on failure.
	 */
	public static int loadAsset(String fileName) {
		try {

			if (fileName.contains("assets")) {
				fileName = fileName.replaceAll("^assets[\\/]+", "");

				byte[] data = null;

				try (final InputStream is = mContext.getAssets().open(fileName)) {
					data = getBytesFromInputStream(is);

					setJavaReturnedBytes(data);

					return 0;
				} catch (final IOException e) {
					Log.e("RRR", "Loading file " + fileName, e);

				}
			}

		} catch (final Exception e) {
			Log.e("RRR", "loadFileFromAssets", e);
		}

		return -1;

	}

	public static String getTextFromFile(String aFilePath) {
		String txt = "";

		// Non-asset paths are only logged and yield "".
		if (aFilePath.contains("assets")) {
			// Pristupam iz assets foldera
			aFilePath = aFilePath.replaceAll("assets\\/", "");

			final StringBuilder buf = new StringBuilder();

			try (InputStream is = mContext.getAssets().open(aFilePath);
					Reader in = new InputStreamReader(is, "UTF-8")) {
				final char[] buffer = new char[1024];

				// Reads UTF-8 in 1024-char chunks until read returns -1; on any error txt stays
				// "".
				for (int amt = in.read(buffer); amt > 0; amt = in.read(buffer)) {
					buf.append(buffer, 0, amt);
				}

				txt = buf.toString();

			} catch (final UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (final IOException e1) {
				e1.printStackTrace();
			}

		}else {
			Log.e("RRR", "THIS METHOD READS TEXT ONLY FROM ASSETS DIRECTORY");
		}
		return txt;
	}

	/**
	 * Reads the whole stream in 16 KiB chunks but does not close it; callers own the stream.
	 */
	public static byte[] getBytesFromInputStream(InputStream is) throws IOException {
		final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		final int bufferSize = 1024 * 16;
		final byte[] buffer = new byte[bufferSize];

		while (true) {
			final int nRead = is.read(buffer, 0, buffer.length);
			if (nRead == -1) {
				break;
			}
			byteBuffer.write(buffer, 0, nRead);
		}

		byteBuffer.flush();

		final byte[] codes = byteBuffer.toByteArray();
		// One extra slot holds a zero terminator so native code can treat text as a C string; a
		// 5-byte asset yields a 6-byte array.
		final byte[] nullterminated = new byte[codes.length + 1];
		// Copy over all the data from the input array
		System.arraycopy(codes, 0, nullterminated, 0, codes.length);
		// Set last item to null to terminate.
		nullterminated[codes.length] = 0;

		return nullterminated;

	}

	public static boolean isExternalStorageReadOnly() {
		final String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	public static boolean isExternalStorageAvailable() {
		final String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/**
	 * The source is an asset when the name contains "assets", otherwise a filesystem path; the
	 * destination's parent directories are created first, and all failures are only logged.
	 */
	public static void copyFile(final String fileName, final String destFile) {

		try {
			InputStream in = null;

			if (fileName.contains("assets")) {
				String newFileName = fileName.replaceAll("^assets[\\/]+", "");

				try {
					in = mContext.getAssets().open(newFileName);
				} catch (final Exception e) {
					Log.e("RRR", "copyFile 1", e);
					return;
				}

			}else {
				in = new FileInputStream(fileName);
			}

			final File destination = new File(destFile);

			// A destination without a parent directory makes getParentFile return null; the
			// resulting exception is caught and logged by the outer handler.
			destination.getParentFile().mkdirs();

			// Declaring in as a resource closes the asset or file stream even when the copy fails.
			try (InputStream input = in; OutputStream out = new FileOutputStream(destFile)) {
				// Transfer bytes from in to out
				final byte[] buf = new byte[1024];
				int len;
				while ((len = input.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}

		} catch (final Exception e) {
			Log.e("RRR", "copyFile", e);
		}
	}

	/**
	 * The result of delete is ignored, so a failed delete is silent.
	 */
	public static void deleteFile(String fileName) {

		final File file = new File(fileName);

		if (file.exists()) {
			file.delete();
		}
	}

	// helper functions to do all the magic.
	private static void copyFile(final InputStream in, final OutputStream out) throws IOException {
		// Copies until end of stream; the caller flushes and closes both streams.
		final byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Copies each name listed directly under assetsDirectory into internal storage, skipping names
	 * that already exist there, so earlier copies are never overwritten.
	 */
	public static void copyAllFilesToInternalStorage(String assetsDirectory) {

		final File newDir = new File(getInternalMemoryPath() + "/");
		newDir.mkdirs();

		final AssetManager am = mContext.getAssets();

		String[] files = null;
		try {
			files = am.list(assetsDirectory);
		}
		catch (final Exception e) {
			Log.e("read asset directory ERROR", e.toString());
			e.printStackTrace();
		}

		for (int i = 0; i < files.length; i++) {

			final File newfile = new File(getInternalMemoryPath() + "/" + files[i]);

			if (!newfile.exists()) {

				InputStream in = null;
				OutputStream out = null;
				try {
					in = am.open(assetsDirectory + "/" + files[i]);
					out = new FileOutputStream(getInternalMemoryPath() + "/" + files[i]);

					copyFile(in, out);
					in.close();
					out.flush();
					out.close();

				}
				catch (final Exception e) {
					Log.e("copy files ERROR", e.toString());
					e.printStackTrace();
				}

			}
		}
	}

	public static void unzip(String aZipFilePath, String aDestinationFolder) {
		final byte[] buffer = new byte[1024];

		try {
			final File folder = new File(aDestinationFolder);
			if (!folder.exists()) {
				folder.mkdir();
			}

			// The optional leading slash is handled too: "/assets/pack.zip" becomes "pack.zip".
			// The asset is written to tmpFile.zip first because the extraction below reads from a
			// FileInputStream.
			if (aZipFilePath.startsWith("assets") || aZipFilePath.startsWith("/assets")) {

				try {
					aZipFilePath = aZipFilePath.replaceAll("^/?assets[\\/]+", "");

					final byte[] data;
					try (InputStream asset = mContext.getAssets().open(aZipFilePath)) {
						data = getBytesFromInputStream(asset);
					}

					final FileOutputStream fos = new FileOutputStream(getInternalMemoryPath() + "tmpFile.zip");
					fos.write(data);
					fos.close();

					aZipFilePath = getInternalMemoryPath() + "tmpFile.zip";

				} catch (final IOException e) {
					e.printStackTrace();
				}

			}

			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(aZipFilePath))) {
				// get the zipped file list entry
				ZipEntry ze = zis.getNextEntry();
				while (ze != null) {
					final String fileName = ze.getName();
					final File newFile = new File(folder + File.separator + fileName);

					// Entries whose names resolve outside the destination, such as "../x", are
					// skipped instead of written.
					if (!isInsideFolder(folder, newFile)) {
						Log.e("RRR", "java unzipping: skipping entry outside destination folder: " + fileName);
						ze = zis.getNextEntry();
						continue;
					}

					Log.v("RRR", "java unzipping: " + newFile);

					//create all non exists folders
					//else you will hit FileNotFoundException for compressed folder
					new File(newFile.getParent()).mkdirs();

					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						int len;
						// zis.read returns -1 at the end of the current entry, which ends this
						// file's loop.
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}
					ze = zis.getNextEntry();
				}

				zis.closeEntry();
			}

			System.out.println("Done");

		} catch (final IOException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links; appending the separator keeps "/data/out"
	 * from matching "/data/outside/f".
	 */
	private static boolean isInsideFolder(final File folder, final File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	public static String getTime() {
		Time t = new Time();
		t.setToNow();
		// Formats the current local time in RFC 2445 form and replaces any spaces with
		// underscores.
		return t.format2445().replace(' ', '_');
	}
}
