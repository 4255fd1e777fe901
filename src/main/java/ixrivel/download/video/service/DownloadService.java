/*
 * Downloads one video per queued intent on the service's worker thread, saving it to a file while
 * posting a notification and broadcasting its state. onHandleIntent reads the Video extra, calls
 * createNotification, streams the HTTP response to disk and then calls publishComplete or
 * publishNotFound. Those helpers and publishProgress reuse the one builder and manager set up by
 * createNotification, so it must run first. Each broadcast (START, PROGRESS, FINISH, NOT_FOUND)
 * carries the current Video under the "video" extra. onDestroy raises the stopped flag, which ends
 * the copy loop and suppresses the final notification.
 */
package ixrivel.download.video.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ixrivel.download.video.App;
import ixrivel.download.video.MainActivity;
import ixrivel.download.video.R;
import ixrivel.download.video.database.DataHelper;
import ixrivel.download.video.entity.Video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class DownloadService extends IntentService {

    public static final String START_ACTION = "com.keepvideo.download.START";
    public static final String PROGRESS_ACTION = "com.keepvideo.download.PROGRESS";
    public static final String FINISH_ACTION = "com.keepvideo.download.FINISH";
    public static final String NOT_FOUND_ACTION = "com.keepvideo.download.NOT_FOUND";
    public static final String VIDEO = "video";
    File file;
    NotificationCompat.Builder mBuilder;
    public NotificationManager notificationManager;
    Notification notification;
    public int icon;
    /**
     * Value of getContentLength for the current download; it is -1 when the server sends no
     * length, and progress then stays at 0.
     */
    public int lengthOfFile;
    public Video video;
    public DataHelper dataHelper;
    /**
     * Time in milliseconds of the last progress broadcast; starting at 0 lets the first call
     * through.
     */
    private long lastTime = 0;
    /**
     * Written by onDestroy on the main thread and read by the copy loop on the worker thread,
     * hence volatile.
     */
    private volatile boolean stopped = false;
    /**
     * True once a final success or failure notification is showing, so onDestroy leaves it in
     * place instead of cancelling it.
     */
    private boolean completed = false;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        Log.d("Start", "created");
        super.onCreate();
    }

    public Video getVideo() {
        return this.video;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        Log.d("Destroy", "Sim");
        // With no final state posted, the "in progress" notification for this video is removed.
        if (!completed)
            notificationManager.cancel(getVideo().getId());
        super.onDestroy();
    }

    /**
     * Reads the title and id of video, so it must run after onHandleIntent has set it; the video
     * id is the notification id, which gives each video its own notification.
     */
    public void createNotification() {
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        this.icon = R.drawable.ic_launcher;
        String contentStatus = "0%";
        String title = getResources().getString(R.string.notification_ongoing_label) + ": " + this.video.getTitle();

        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(title)
                .setContentText(contentStatus)
                .setSmallIcon(icon)
                .setOngoing(true);

        Intent notifyIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every download's notification share one
        // PendingIntent that opens MainActivity.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(notifyPendingIntent);
        notificationManager.notify(this.getVideo().getId(), mBuilder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.video = (Video) intent.getSerializableExtra(VIDEO);
        this.dataHelper = new DataHelper(getApplicationContext());

        createNotification();

        Intent startIntent = new Intent(START_ACTION);
        startIntent.putExtra(VIDEO, this.video);
        sendBroadcast(startIntent);
        InputStream input = null;
        boolean downloaded = false;
        try {
            URL url = new URL(getVideo().getUrl());

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.connect();

            // The length is saved both to the database row and to the in-memory Video that is sent
            // out in later broadcasts.
            this.lengthOfFile = conn.getContentLength();
            dataHelper.setVideoField(video.getId(), "filesize", String.valueOf(lengthOfFile));
            video.setSize(lengthOfFile);
            File parentDir = new File(App.getDownloadDirectoryPath());

            if (!parentDir.mkdirs()) {
                if (!parentDir.isDirectory()) {
                /* File directory not created for some reason */
                }
            }

            File outputFile = new File(file, getVideo().getFilePath());

            FileOutputStream s = new FileOutputStream(outputFile);

            if (!outputFile.mkdirs()) {
                if (!parentDir.isDirectory()) {
                /* File directory not created for some reason */
                }
            }
            try {
                input = conn.getInputStream();
            } catch (IOException e) {
                // Marked completed before returning so onDestroy keeps the failure notification
                // that publishNotFound posts.
                completed = true;
                publishNotFound();
                s.close();
                Log.d("Erro", "5");
                return;
            } catch (Exception e) {
            }

            byte data[] = new byte[1024];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {

                if (stopped == false) {
                    total += count;
                    // Integer percent computed in long arithmetic; for example 512000 of 2048000
                    // bytes gives 51200000 / 2048000 = 25.
                    int progress = this.lengthOfFile > 0 ? (int) (total * 100 / this.lengthOfFile) : 0;
                    getVideo().setProgress(progress);
                    publishProgress(progress);

                    s.write(data, 0, count);
                } else {
                    // download cancelled: discard the partial file
                    try {
                        // A stop request ends the copy here, and the partial file is deleted
                        // instead of being kept.
                        outputFile.delete();
                    } catch (Exception e) {
                        Log.d("Erro", "6");
                    }
                    break;
                }
            }
            s.close();
            input.close();
            // Also reached after a cancelled loop; the stopped check below then skips the success
            // notification.
            downloaded = true;
        } catch (IllegalArgumentException e) {
            Log.d("Erro", "1");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            Log.d("Erro", "2");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("Erro", "3");
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("Erro", "4");
        }

        Log.d("Complete", "completou");
        // After a stop nothing is published and completed stays false, so onDestroy cancels the
        // notification.
        if (!stopped) {
            completed = true;
            if (downloaded) {
                publishComplete();
            } else {
                publishNotFound();
            }
        }

    }

    private void publishNotFound() {

        String title = getResources().getString(R.string.notification_fail_label) + ": " + this.video.getTitle();
        String contentStatus = getResources().getString(R.string.notification_fail_status);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(contentStatus);
        notificationManager.notify(getVideo().getId(), mBuilder.build());

        Intent notFoundIntent = new Intent(NOT_FOUND_ACTION);
        notFoundIntent.putExtra(VIDEO, video);

        sendBroadcast(notFoundIntent);

    }

    private void publishComplete() {

        // Updates the in-memory Video and the database row, then turns the notification into a
        // full, dismissible one.
        getVideo().setProgress(100);
        getVideo().setDownloading(false);
        getVideo().setCompleted(true);

        dataHelper.setVideoField(getVideo().getId(), "progress", "100");
        dataHelper.setVideoField(getVideo().getId(), "downloading", "0");
        String downloadComplete = getResources().getString(R.string.notification_completed_label) + ": " + this.video.getTitle();
        String statusComplete = getResources().getString(R.string.notification_completed_status);
        mBuilder.setProgress(100, 100, false);
        mBuilder.setContentText(statusComplete);
        mBuilder.setContentTitle(downloadComplete).setOngoing(false);
        notificationManager.notify(getVideo().getId(), mBuilder.build());

        Intent finishIntent = new Intent(FINISH_ACTION);
        finishIntent.putExtra(VIDEO, video);

        sendBroadcast(finishIntent);

    }

    /**
     * setProgress uses a maximum of 100, so p is a percentage, shown next to the video's own
     * status text.
     */
    public void updateNotification(int p) {
        mBuilder.setProgress(100, p, false);
        mBuilder.setContentText(video.getStatusString());
        notificationManager.notify(getVideo().getId(), mBuilder.build());
    }

    private void publishProgress(int p) {
        // throttle progress updates to one every 300 ms
        Calendar cal = Calendar.getInstance();
        long time = cal.getTime().getTime();
        // Calls that come within 300 ms of the last one are dropped, so the final percentage may
        // never be broadcast; publishComplete later sets 100 itself.
        if ((time - lastTime) > 300) {
            lastTime = time;
            getVideo().setProgress(p);
            getVideo().setDownloading(true);
            getVideo().setCompleted(false);

            Intent progressIntent = new Intent(PROGRESS_ACTION);
            progressIntent.putExtra(VIDEO, video);

            sendBroadcast(progressIntent);

            updateNotification(p);
        }
    }

}
