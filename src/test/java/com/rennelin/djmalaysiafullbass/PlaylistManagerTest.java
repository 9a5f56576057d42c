/*
 * Exercises the playlist manager service through the Start host: saving the current playlist to a
 * file, loading it back under an age limit, expanding it from the app's string-array resources,
 * and cancelling. Each test checks both the broadcasts sent and the PlaylistStatus the manager
 * stores in shared preferences. The current playlist is held statically, so setUp clears it before
 * each test. broadcasts() reduces each intent to its last action segment plus any STATUS extra, so
 * that an assertion reads like "PLAYLIST_NOT_LOADED STALE".
 */
package com.rennelin.djmalaysiafullbass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Used both as the component of explicit intents and to find the manager's worker thread by
	 * name.
	 */
	private static final Class<?> MANAGER = Audioplayer_1611045510_0608005c2a_PlaylistManager.class;

	private Start host;

	@Before
	public void setUp() {
		host = new Start();
		// The playlist is static, so without this reset one test's playlist would carry into the
		// next.
		Audioplayer_1611045510_0608005c2a_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() throws Exception {
		host.stop();
	}

	private Intent intent(String action) {
		return new Intent(action, null, host.app, MANAGER);
	}

	private Intent expand() {
		// The four resource ids name parallel arrays of files, titles, descriptions and track
		// types, read by index.
		return intent(Audioplayer_1611045510_0608005c2a_PlaylistManager.ACTION_EXPAND)
				.putExtra(Audioplayer_1611045510_0608005c2a_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(Audioplayer_1611045510_0608005c2a_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audioplayer_1611045510_0608005c2a_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(Audioplayer_1611045510_0608005c2a_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
	}

	private Intent save(String filename) {
		return intent(Audioplayer_1611045510_0608005c2a_PlaylistManager.ACTION_SAVE)
				.putExtra(Audioplayer_1611045510_0608005c2a_PlaylistManager.EXTRA_FILENAME, filename);
	}

	private Intent load(String filename, long maxAge) {
		// The maximum age is in milliseconds; in the first test a value of 0 still gives a FRESH
		// load.
		return Audioplayer_1611045510_0608005c2a_PlaylistManager.createLoadIntent(host.app, filename)
				.putExtra(Audioplayer_1611045510_0608005c2a_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
	}

	/** The actions broadcast, each followed by the STATUS it carries, if any. */
	private List<String> broadcasts() {
		List<String> broadcasts = new ArrayList<>();
		for (Intent intent : host.broadcasts) {
			String action = intent.getAction();
			String status = intent.getStringExtra(Audioplayer_1611045510_0608005c2a_PlaylistManager.EXTRA_STATUS);
			// The part after the last dot is kept, so an action ending ".PLAYLIST_NOT_LOADED" with
			// STATUS "STALE" becomes "PLAYLIST_NOT_LOADED STALE".
			broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		return broadcasts;
	}

	private PlaylistStatus status() {
		// Reads the stored status, which stays readable after the service is stopped.
		return Audioplayer_1611045510_0608005c2a_PlaylistManager.readStatus(host.app);
	}

	private static Playlist playlist() {
		// A one-track playlist with album and default track covers set but no track cover, which
		// is why trackCover reads back as null.
		Playlist.Expander expander = new Playlist.Expander("mix", "Full bass mix");
		expander.albumCover = "album.png";
		expander.defaultTrackCover = "track.png";
		return expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"}).build();
	}

	private static List<String> titles(Playlist playlist) {
		List<String> titles = new ArrayList<>();
		for (Playlist.Track track : playlist.tracks) {
			titles.add(track.file + " " + track.title + " " + track.description + " " + track.trackType);
		}
		return titles;
	}

	@Test
	public void savedPlaylistIsLoadedBackInAFreshService() throws Exception {
		Audioplayer_1611045510_0608005c2a_PlaylistManager.setCurrentPlaylist(playlist());
		host.start(save("mix.playlist"));
		host.run();
		assertEquals(List.of("PLAYLIST_SAVED"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, status());
		// Stopping destroys the manager, so the load below runs in a new instance and must read
		// from the file.
		host.stop();

		// Clearing the static playlist makes sure the loaded one comes from the file.
		Audioplayer_1611045510_0608005c2a_PlaylistManager.setCurrentPlaylist(null);
		host.start(load("mix.playlist", 0));
		host.run();
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audioplayer_1611045510_0608005c2a_PlaylistManager.getCurrentPlaylist();
		assertEquals("mix", loaded.id);
		assertEquals("Full bass mix", loaded.name);
		assertEquals("album.png", loaded.albumCover);
		assertNull(loaded.trackCover);
		assertEquals("track.png", loaded.defaultTrackCover);
		assertEquals(List.of("a.mp3 A First audio"), titles(loaded));
		// A load also passes the covers to AudioService: the album cover, and the default track
		// cover as its track cover.
		assertEquals("album.png", AudioService.albumCover);
		assertEquals("track.png", AudioService.trackCover);
	}

	@Test
	public void loadFailuresAreReportedWithTheirStatus() throws Exception {
		Audioplayer_1611045510_0608005c2a_PlaylistManager.setCurrentPlaylist(playlist());
		host.start(save("old.playlist"));
		host.run();
		// The pause makes the saved file more than 5 ms old, so the first load is STALE; the
		// missing file gives NOT_FOUND and the empty name ERROR_LOADING, in start order.
		Thread.sleep(20);
		host.start(load("old.playlist", 5));
		host.start(load("missing.playlist", 0));
		host.start(load("", 0));
		host.run();
		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), broadcasts());
	}

	@Test
	public void expandedPlaylistIsSavedWhenAsked() throws Exception {
		Audioplayer_1611045510_0608005c2a_PlaylistManager.setCurrentPlaylist(playlist());
		// With a file name and SAVE_AFTER_EXPANDING, the expansion is followed by a save, so
		// EXPANDED comes before SAVED.
		host.start(expand()
				.putExtra(Audioplayer_1611045510_0608005c2a_PlaylistManager.EXTRA_FILENAME, "expanded.playlist")
				.putExtra(Audioplayer_1611045510_0608005c2a_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		host.run();
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		// The expanded tracks come from the resource arrays and replace the single track, while
		// the id and album cover of the playlist are kept.
		List<String> expected = List.of(
				"dj_malaysia_full_bass_01.mp3 Full Bass Remix 1 Breakbeat remix audio",
				"dj_malaysia_full_bass_02.mp3 Full Bass Remix 2 Slow remix audio",
				"dj_malaysia_full_bass_03.mp3 Full Bass Remix 3 Nonstop remix audio");
		Playlist expanded = Audioplayer_1611045510_0608005c2a_PlaylistManager.getCurrentPlaylist();
		assertEquals(expected, titles(expanded));
		assertEquals("mix", expanded.id);
		assertEquals("album.png", expanded.albumCover);

		// The saved file is read through FileStorage directly, to check what was written and not
		// only what is held in memory.
		Playlist.FileStorage storage = new Playlist.FileStorage();
		storage.load(host.app, "expanded.playlist");
		assertEquals(expected, titles(new Playlist(storage, host.app)));
	}

	@Test
	public void expandAndSaveNeedACurrentPlaylistAndAName() throws Exception {
		// With no current playlist, expanding fails; an empty file name then fails the save.
		host.start(expand());
		host.run();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		Audioplayer_1611045510_0608005c2a_PlaylistManager.setCurrentPlaylist(playlist());
		host.start(save(""));
		host.run();
		assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), broadcasts());
	}

	@Test
	public void cancelEndsALoadAndAnExpansion() throws Exception {
		Audioplayer_1611045510_0608005c2a_PlaylistManager.setCurrentPlaylist(playlist());
		host.start(save("mix.playlist"));
		host.run();
		// The worker is held so that the cancel comes while the load and the expansion are under way.
		Looper worker = null;
		// Finds the live looper whose thread name holds the manager's class name; the last match
		// found is kept.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().isAlive() && looper.getThread().getName().contains(MANAGER.getSimpleName())) {
				worker = looper;
			}
		}
		// Pausing the worker queues the load, the expansion and the cancel before any of them
		// runs.
		shadowOf(worker).pause();
		host.start(load("mix.playlist", 0));
		host.start(expand());
		host.start(intent(Audioplayer_1611045510_0608005c2a_PlaylistManager.ACTION_CANCEL));
		shadowOf(worker).unPause();
		host.run();
		// Both pending operations end as cancelled, and the playlist keeps its single original
		// track.
		assertEquals(List.of("PLAYLIST_SAVED", "ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts());
		assertEquals(List.of("a.mp3 A First audio"), titles(Audioplayer_1611045510_0608005c2a_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void otherComponentsReadTheStoredStatus() {
		assertEquals(PlaylistStatus.UNKNOWN, status());
		String[] states = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
		String[] expected = {"LOADING loading", "EXPANDING loading saving expanding", "SAVING saving", "SAVED"};
		for (int i = 0; i < states.length; i++) {
			// The preferences file is named by the action prefix without its trailing dot, and the
			// status is written under "STATUS" as the manager would.
			host.app.getSharedPreferences(Audioplayer_1611045510_0608005c2a_PlaylistManager.getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE)
					.edit().putString("STATUS", states[i]).commit();
			// The expected strings show that EXPANDING counts as loading, saving and expanding,
			// while SAVED counts as none of them.
			assertEquals(expected[i], status()
					+ (Audioplayer_1611045510_0608005c2a_PlaylistManager.isLoading(host.app) ? " loading" : "")
					+ (Audioplayer_1611045510_0608005c2a_PlaylistManager.isSaving(host.app) ? " saving" : "")
					+ (Audioplayer_1611045510_0608005c2a_PlaylistManager.isExpanding(host.app) ? " expanding" : ""));
		}
	}
}
