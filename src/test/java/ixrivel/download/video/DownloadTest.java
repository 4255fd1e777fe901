/*
 * Runs downloads end to end against a local HttpServer: MainActivity.startDownload stores the
 * video and asks for DownloadService, runService starts that service and drains its loopers, and
 * the tests then read the database, broadcasts, notifications and the drawer list of downloads.
 * Other tests write finished downloads straight into the database and onto disk. They check rows,
 * playing, sharing, deleting and receiver handling across pause and resume.
 */
package ixrivel.download.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import ixrivel.download.video.database.DataHelper;
import ixrivel.download.video.entity.Video;
import ixrivel.download.video.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DownloadTest extends AppTestCase {

	/**
	 * Filled in the setup with 0, 1, ... 255, 0, ... since (byte) i wraps (300 becomes 44), so a
	 * byte-for-byte compare catches a dropped or reordered chunk.
	 */
	static final byte[] CLIP = new byte[5000];

	HttpServer server;
	String base;
	ActivityController<MainActivity> screen;
	MainActivity main;
	DataHelper database;

	@Before
	public void startServerAndApp() throws IOException {
		for (int i = 0; i < CLIP.length; i++) {
			CLIP[i] = (byte) i;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// clip.mp4 is served whole; cut.mp4, of no given length, breaks off after a part;
		// broken.mp4 is a server error; all else is missing.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean found = path.equals("/clip.mp4"), cut = path.equals("/cut.mp4");
			// A length of 0 means a chunked body with no declared length and -1 means no body, so
			// clip.mp4 announces its 5000 bytes, cut.mp4 announces none and the error answers send
			// nothing.
			exchange.sendResponseHeaders(found || cut ? 200 : path.equals("/broken.mp4") ? 500 : 404,
					found ? CLIP.length : cut ? 0 : -1);
			OutputStream body = exchange.getResponseBody();
			if (cut) {
				body.write(CLIP, 0, 1000);
				body.flush();
				// Throwing after 1000 flushed bytes makes the server drop the connection mid-body.
				throw new IOException("connection lost");
			}
			if (found) {
				body.write(CLIP);
			}
			body.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		screen = launch(null);
		main = screen.get();
		database = new DataHelper(main);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Does the host's part: runs the service that startDownload asked for until its work is done. */
	ServiceController<DownloadService> runService() {
		// Takes the service intent that startDownload recorded; Robolectric starts no service on
		// its own.
		Intent started = shadowOf(main).getNextStartedService();
		ServiceController<DownloadService> service =
				Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
		// Background loopers are drained first so the service's work finishes, then the main
		// looper delivers what it posted.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper()) {
				shadowOf(looper).idle();
			}
		}
		ShadowLooper.idleMainLooper();
		service.destroy();
		return service;
	}

	List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	Notification notification(int id) {
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	ListView list() {
		return (ListView) main.findViewById(R.id.left_drawer);
	}

	View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	/** A finished download, as DownloadService leaves it. */
	Video downloaded(String title, String type) throws IOException {
		Video video = new Video();
		video.setTitle(title);
		video.setType(type);
		video.setUrl(base + "/clip.mp4");
		int id = (int) database.addVideo(video);
		// Progress 100 and downloading 0 are what mark the record finished for getDownloadedVideos
		// and the list.
		database.setVideoField(id, "progress", "100");
		database.setVideoField(id, "downloading", "0");
		File file = new File(video.getFilePath());
		file.getParentFile().mkdirs();
		// An empty file is enough, as the checks look only at its path and whether it exists.
		new FileOutputStream(file).close();
		return video;
	}

	@Test
	public void startDownloadStoresFetchesAndCompletes() throws IOException {
		main.startDownload(base + "/clip.mp4", "video/mp4");
		runService();

		List<Video> done = database.getDownloadedVideos();
		assertEquals(1, done.size());
		Video video = done.get(0);
		assertEquals(100, video.getProgress());
		assertTrue(video.getFilePath().startsWith(App.getDownloadDirectoryPath() + "/"));
		assertArrayEquals(CLIP, Files.readAllBytes(new File(video.getFilePath()).toPath()));

		// Exactly one progress broadcast comes between start and finish for this file.
		assertEquals(List.of(DownloadService.START_ACTION, DownloadService.PROGRESS_ACTION,
				DownloadService.FINISH_ACTION), broadcasts());
		Notification shown = notification(video.getId());
		assertTrue(shown.extras.getString(Notification.EXTRA_TITLE).startsWith(main.getString(R.string.notification_completed_label)));
		// The ongoing flag is cleared, so the completed notification can be dismissed.
		assertEquals(0, shown.flags & Notification.FLAG_ONGOING_EVENT);

		assertEquals(1, list().getAdapter().getCount());
		assertTrue(((Video) list().getAdapter().getItem(0)).isCompleted());
	}

	@Test
	public void missingBrokenOrCutFileGivesFailNotification() {
		String[] paths = {"/missing.mp4", "/broken.mp4", "/cut.mp4"};
		// Ids start at 1 on the fresh database, so the n-th download's notification id is n.
		for (int id = 1; id <= paths.length; id++) {
			main.startDownload(base + paths[id - 1], "video/mp4");
			runService();
			Notification shown = notification(id);
			assertEquals(main.getString(R.string.notification_fail_status), shown.extras.getString(Notification.EXTRA_TEXT));
		}
		// At least one failure is reported as NOT_FOUND, and none reaches FINISH or the finished
		// list.
		assertTrue(broadcasts().contains(DownloadService.NOT_FOUND_ACTION));
		assertFalse(broadcasts().contains(DownloadService.FINISH_ACTION));
		assertEquals(0, database.getDownloadedVideos().size());
		// The cut download's row, of unknown length, stays at 0%.
		assertEquals("0%", ((TextView) row(0).findViewById(R.id.videoDownloadStatus)).getText().toString());
	}

	@Test
	public void refreshShowsTheDatabaseAndRowsPlayOrOpen() throws IOException {
		Video video = downloaded("Clip", "video/mp4");
		Video audio = downloaded("Song", "audio/mpeg");
		main.refresh();
		// The newer download, Song, comes first in the list, so row 1 is the video.
		assertEquals(2, list().getAdapter().getCount());

		// A video row opens PlayerActivity with its record as the "video" extra, while an audio
		// row hands its file URI to any viewer.
		row(1).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(video.getId(), ((Video) play.getSerializableExtra("video")).getId());

		row(0).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(new File(audio.getFilePath())), open.getData());

		// Share wraps a send intent in a chooser; the inner intent streams the file URI.
		row(1).findViewById(R.id.btShare).performClick();
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File(video.getFilePath())), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void lateThumbnailStaysOffARecycledRow() throws Exception {
		downloaded("Clip", "video/mp4");
		downloaded("Song", "audio/mpeg");
		main.refresh();
		View recycled = row(1);
		// Row 1's view, whose video thumbnail is still being made, is reused for the audio row at
		// position 0, as a scrolling list does.
		list().getAdapter().getView(0, recycled, list());
		ShadowLooper.idleMainLooper();
		// Waits for the video row's thumbnail thread to post its image back.
		for (int wait = 0; wait < 100 && shadowOf(Looper.getMainLooper()).isIdle(); wait++) {
			// Sleeps 20 ms at most 100 times, about two seconds in all, stopping as soon as the
			// main looper has work queued.
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		ImageView thumb = (ImageView) recycled.findViewById(R.id.videoThumb);
		// The reused row keeps the ic_play drawable of the audio item instead of the video's late
		// thumbnail.
		assertEquals(R.drawable.ic_play, shadowOf(thumb.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pausedScreenStopsFollowingTheService() {
		screen.pause();
		// Pausing unregisters the one receiver that follows DownloadService, and resuming
		// registers it again.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		screen.resume();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void deleteAsksThenRemovesRowRecordAndFile() throws IOException {
		Video video = downloaded("Clip", "video/mp4");
		main.refresh();

		row(0).findViewById(R.id.btDelete).performClick();
		// The first click only asks; the row stays until the dialog's positive button is pressed.
		assertEquals(1, list().getAdapter().getCount());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(0, list().getAdapter().getCount());
		assertEquals(0, database.getDownloadedVideos().size());
		assertFalse(new File(video.getFilePath()).exists());
	}

	@Test
	public void deleteWithoutRecordKeepsRowAndSaysSo() throws IOException {
		Video video = downloaded("Clip", "video/mp4");
		main.refresh();
		// The record is removed behind the list's back, so the row stays while Video.delete will
		// fail.
		database.deleteVideo(video);

		row(0).findViewById(R.id.btDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A failed record delete shows the error toast and leaves both the row and the file in
		// place.
		assertEquals(main.getString(R.string.notice_file_delete_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list().getAdapter().getCount());
		assertTrue(new File(video.getFilePath()).exists());
	}

	@Test
	public void deleteOnRunningDownloadCancelsIt() {
		main.startDownload(base + "/clip.mp4", "video/mp4");
		Intent service = shadowOf(main).peekNextStartedService();
		Video running = (Video) service.getSerializableExtra("video");
		// The test sends the service's START broadcast itself, which makes the running download
		// appear as a row.
		main.sendBroadcast(new Intent(DownloadService.START_ACTION).putExtra("video", running));
		ShadowLooper.idleMainLooper();
		assertEquals(1, list().getAdapter().getCount());

		row(0).findViewById(R.id.btDelete).performClick();
		// Deleting a running download stops the service with the intent that started it, drops the
		// row and removes the record.
		assertEquals(service, shadowOf(main).getNextStoppedService());
		assertEquals(0, list().getAdapter().getCount());
		assertEquals(null, database.getVideoById(running.getId()));
	}

	@Test
	public void playerPlaysTheDownloadedFile() throws IOException {
		Video video = downloaded("Clip", "video/mp4");
		Intent intent = new Intent(main, PlayerActivity.class).putExtra("video", video);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		// The player loads the passed video's getFilePath and is already in the started state
		// after setup.
		assertEquals(video.getFilePath(), shadowOf(player.videoView).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(player.videoView).getCurrentVideoState());
	}
}
