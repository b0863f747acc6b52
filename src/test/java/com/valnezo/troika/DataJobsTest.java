/*
 * Runs the file and audio helpers under Robolectric against a MainActivity built before each test,
 * checking both the codes they return and the calls they record on NativeEngine. File checks read
 * written files back from disk and compare the byte arrays handed to native code through
 * setJavaReturnedBytes. The audio test captures each MediaPlayer as it is created and drives
 * playback by string id. Results are reported as codes, 0 for success and -1 for failure, with
 * existence checks giving 1 or 0.
 */
package com.valnezo.troika;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.valnezo.troika.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 6 and 9: files and audio, on the assets shipped in src/test/assets. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
	private MainActivity activity;

	@Before
	public void start() {
		NativeEngine.clear();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clearing again after setup drops the calls made while the activity started, so
		// handedBytes(0) is the first call made by the test itself.
		NativeEngine.clear();
	}

	/**
	 * Reads a whole file as UTF-8 so tests can compare what the helpers wrote on disk.
	 */
	private static String text(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/**
	 * Gives the byte array passed in the i-th recorded setJavaReturnedBytes call, counting from
	 * the last clear.
	 */
	private static byte[] handedBytes(int i) {
		return (byte[]) NativeEngine.calls("setJavaReturnedBytes").get(i).args[0];
	}

	@Test
	public void filesJob() throws Exception {
		String in = FilesManager.getInternalMemoryPath();
		// The internal path ends with a slash, so later paths are built by appending names
		// directly, as in + "box".
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/", in);
		assertTrue(FilesManager.getExternalMemoryPath().endsWith("/Android/data/" + activity.getPackageName() + "/files/"));

		// Asset paths carry the "assets/" prefix; fileErrorPaths shows the same file without it is
		// not found.
		assertEquals(1, FilesManager.doesFileExistInAssets("assets/data/hello.txt"));
		FilesManager.loadFileFromAssets("assets/data/hello.txt");
		assertEquals(0, FilesManager.loadAsset("assets/data/hello.txt"));
		// The bytes handed to native code are the content plus a trailing NUL: "hello\n" is 6
		// bytes and is handed as 7.
		assertArrayEquals("hello\n\0".getBytes("UTF-8"), handedBytes(0));
		// loadAsset hands the same bytes a second time.
		assertArrayEquals(handedBytes(0), handedBytes(1));
		assertEquals("hello\n", FilesManager.getTextFromFile("assets/data/hello.txt"));

		assertEquals(0, FilesManager.createFolder(in + "box"));
		assertEquals(1, FilesManager.doesFolderExist(in + "box"));
		assertEquals(0, FilesManager.createPath(in + "box/a/b"));
		// Copying into box/c creates the missing folder c, which then appears in the listings
		// below.
		FilesManager.copyFile("assets/data/hello.txt", in + "box/c/hello.txt");
		FilesManager.copyFile(in + "box/c/hello.txt", in + "box/copy.txt");
		assertEquals("hello\n", text(in + "box/copy.txt"));
		// list gives folders and files, listDirectories only folders and listFiles only files;
		// results are sorted so listing order does not matter.
		assertEquals(Arrays.asList("a", "c", "copy.txt"), sorted(FilesManager.list(in + "box")));
		assertEquals(Arrays.asList("a", "c"), sorted(FilesManager.listDirectories(in + "box")));
		assertEquals(Arrays.asList("copy.txt"), sorted(FilesManager.listFiles(in + "box")));
		FilesManager.deleteFile(in + "box/copy.txt");
		assertFalse(new File(in + "box/copy.txt").exists());

		// Everything under the "data" asset folder lands directly in the internal root:
		// data/hello.txt becomes in + "hello.txt".
		FilesManager.copyAllFilesToInternalStorage("data");
		assertEquals("hello\n", text(in + "hello.txt"));
		assertTrue(new File(in + "pack.zip").length() > 0);

		// pack.zip holds in/a.txt and ../out.txt
		FilesManager.unzip("assets/data/pack.zip", in + "unz");
		assertEquals("A", text(in + "unz/in/a.txt"));
		// A leading slash before "assets" is accepted too.
		FilesManager.unzip("/assets/data/pack.zip", in + "lead");
		assertEquals("A", text(in + "lead/in/a.txt"));
		// The time string is eight digits, a T, then six digits.
		assertTrue(FilesManager.getTime().matches("\\d{8}T\\d{6}"));
	}

	/**
	 * Sorts a copy so comparisons do not depend on the order the helpers list names in.
	 */
	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));
		java.util.Collections.sort(list);
		return list;
	}

	@Test
	public void fileErrorPaths() throws Exception {
		String in = FilesManager.getInternalMemoryPath();
		assertEquals(0, FilesManager.doesFileExistInAssets("assets/missing.txt"));
		// Without the "assets/" prefix an existing file is reported missing, like a file that is
		// absent.
		assertEquals(0, FilesManager.doesFileExistInAssets("data/hello.txt"));
		FilesManager.loadFileFromAssets("assets/missing.txt");
		// For a missing asset a single zero byte is handed, the NUL with no content before it.
		assertArrayEquals(new byte[1], handedBytes(0));
		assertEquals(-1, FilesManager.loadAsset("assets/missing.txt"));
		// loadAsset returns -1 and hands nothing, so the count stays at the one call made by
		// loadFileFromAssets.
		assertEquals(1, NativeEngine.calls("setJavaReturnedBytes").size());
		assertEquals("", FilesManager.getTextFromFile("assets/missing.txt"));

		assertEquals(0, FilesManager.createFolder(in + "dup"));
		// Creating a folder that already exists returns -1, and createPath does the same.
		assertEquals(-1, FilesManager.createFolder(in + "dup"));
		assertEquals(-1, FilesManager.createPath(in + "dup"));

		// the entry outside the destination is skipped, the one inside is written
		FilesManager.unzip("assets/data/pack.zip", in + "dup");
		assertTrue(new File(in + "dup/in/a.txt").exists());
		assertFalse(new File(in + "out.txt").exists());
	}

	@Test
	public void audioJob() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The create listener collects every player made, so the test can reach the one load
		// creates.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Every source is reported 2500 ms long, which getDuration gives back as 2.5 seconds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
		AudioMediaManager_Android.load("assets/beep.wav", "beep");
		assertEquals(1, players.size());
		MediaPlayer mp = players.get(0);

		AudioMediaManager_Android.play("beep", 0);
		// Lets work posted to the main looper run before the player state is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(mp.isPlaying());
		AudioMediaManager_Android.pause("beep");
		assertFalse(mp.isPlaying());
		// Positions are given and read in seconds: 1.25 s seeks to 1250 ms and reads back as 1.25.
		AudioMediaManager_Android.seekTo("beep", 1.25f);
		ShadowLooper.idleMainLooper();
		assertEquals(1.25f, AudioMediaManager_Android.getCurrentTime("beep"), 0.001f);
		assertEquals(2.5f, AudioMediaManager_Android.getDuration("beep"), 0.001f);
		// A second argument of 1 makes playback loop.
		AudioMediaManager_Android.play("beep", 1);
		assertTrue(mp.isPlaying() && mp.isLooping());
		AudioMediaManager_Android.stop("beep");
		assertEquals(ShadowMediaPlayer.State.STOPPED, org.robolectric.Shadows.shadowOf(mp).getState());

		// an unknown id reaches no player and gives zeros
		AudioMediaManager_Android.play("nope", 0);
		AudioMediaManager_Android.seekTo("nope", 1f);
		assertEquals(0f, AudioMediaManager_Android.getDuration("nope"), 0f);
		assertEquals(0f, AudioMediaManager_Android.getCurrentTime("nope"), 0f);
		// No player was created for the unknown id; the one from load is still the only one.
		assertEquals(1, players.size());
	}
}
