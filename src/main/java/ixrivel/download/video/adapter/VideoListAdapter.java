/*
 * Shows downloaded and in-progress media as rows and handles play, share, delete and cancel
 * actions on them. New or updated videos come in through addVideo, which replaces the entry with
 * the same id or inserts the video at the top. Every change goes through the list shared with the
 * superclass and ends in notifyDataSetChanged. getCustomView binds each row in one of two ways:
 * completed items show a date, a share button and a tappable thumbnail, while unfinished ones show
 * progress and status. onClick routes taps by view id and reads positions from tags set during
 * binding.
 */
package ixrivel.download.video.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ixrivel.download.video.MainActivity;
import ixrivel.download.video.PlayerActivity;
import ixrivel.download.video.R;
import ixrivel.download.video.entity.Video;

import java.io.File;
import java.util.ArrayList;

public class VideoListAdapter extends ArrayAdapter<Video> implements View.OnClickListener{

    Context context;
    ArrayList<Video> list;
    private ListView listView;

    public VideoListAdapter(Context c, int res, ArrayList<Video> objects) {
        super(c, res,  objects);
        this.context = c;
        list = objects;
    }

    public void addBefore(Video v){
        list.add(0,v);
        notifyDataSetChanged();
    }

    public void setVideo(int pos, Video v){
        list.set(pos, v);
        notifyDataSetChanged();
    }

    /**
     * The scan never stops early, so if several entries share the id, the last one is replaced.
     * For example, with ids [5, 3] an incoming id 3 gives pos 1 and an in-place update, while an
     * incoming id 9 leaves pos -1 and is inserted at index 0.
     */
    public void addVideo(Video video){
        int pos = -1;
        for(int i=0; i< list.size(); i++){
            Video v = list.get(i);
            if(video.getId() == v.getId()) {
                pos = i;
            }
        }

        if(pos == -1) {
            addBefore(video);
        } else {
            setVideo(pos, video);
        }
    }

    @Override
    public Video getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }


    /**
     * Child views are looked up only when a new row is inflated. A recycled row brings its holder
     * back through the view tag, which is set at the end of this method.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        final Video video = getItem(position);

        final ViewHolder holder;

        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.video_item, parent, false);
            holder = new ViewHolder();
            holder.videoType = (TextView) convertView.findViewById(R.id.videoType);
            holder.videoDomain = (TextView)convertView.findViewById(R.id.videoDomain);
            holder.videoDate = (TextView)convertView.findViewById(R.id.videoDate);
            holder.videoDownloadStatus = (TextView)convertView.findViewById(R.id.videoDownloadStatus);
            holder.videoThumb = (ImageView) convertView.findViewById(R.id.videoThumb);
            holder.videoDownloadProgress = (ProgressBar)convertView.findViewById(R.id.videoDownloadProgress);
            holder.btShare = (ImageButton) convertView.findViewById(R.id.btShare);
            holder.btDelete = (ImageButton) convertView.findViewById(R.id.btDelete);

            // Listeners are attached once, at inflation. The adapter handles all of them and tells
            // rows apart by the position tags written below.
            holder.btShare.setOnClickListener(this);
            holder.btDelete.setOnClickListener(this);

        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows must reflect the item now shown at this position
        holder.position = position;
        holder.videoType.setText(video.getType());

        // The tags are refreshed on every bind because a recycled row may have been showing
        // another position.
        holder.btShare.setTag(position);
        holder.btDelete.setTag(position);
        holder.videoThumb.setTag(position);


        holder.videoDomain.setText(video.getTitle());
        // Both branches set each view's visibility and listener explicitly, because a recycled row
        // may still carry the other state's settings.
        if(video.isCompleted()){
           holder.videoThumb = (ImageView) convertView.findViewById(R.id.videoThumb);
            // Types containing "video" get a real thumbnail; any other type, such as audio, gets
            // the play icon.
            if(video.getType().toLowerCase().contains("video")) {
                // This handler is created on the thread running getView, the UI thread, and
                // receives the bitmap from the worker thread below.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        Bitmap bm = (Bitmap) message.obj;
                        // Only while the row still shows this position, not after it was recycled
                        if (holder.position == position) {
                            holder.videoThumb.setImageBitmap(bm);
                        }
                    }
                };

                // Load the thumbnail off the UI thread and post it back
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // getThumbnail runs on this worker thread. Its result, possibly null, is
                        // sent back as the message object for the handler to apply.
                        Bitmap bm = video.getThumbnail();
                        Message message = handler.obtainMessage(0, bm);
                        handler.sendMessage(message);
                    }
                };
                thread.start();
            } else {
                holder.videoThumb.setImageResource(R.drawable.ic_play);
            }
           holder.videoThumb.setTag(position);
           holder.videoThumb.setOnClickListener(this);
           holder.videoDate.setText(video.getRelativeDateString());

           holder.videoDownloadProgress.setVisibility(View.GONE);
           holder.videoDownloadStatus.setVisibility(View.GONE);
           holder.videoDate.setVisibility(View.VISIBLE);
           holder.btShare.setVisibility(View.VISIBLE);
            // Only completed rows respond to a tap on the whole row; the else branch clears both
            // the row and thumbnail listeners.
            convertView.setOnClickListener(this);
       } else {
           holder.videoDownloadProgress.setVisibility(View.VISIBLE);
           holder.videoDownloadStatus.setVisibility(View.VISIBLE);
           holder.videoThumb.setImageResource(R.drawable.ic_play);

           holder.videoDate.setVisibility(View.GONE);
           holder.btShare.setVisibility(View.GONE);

           // Progress and status text are read from the video on every bind, so new values appear
           // only after the list is redrawn.
           holder.videoDownloadProgress.setProgress(video.getProgress());
           holder.videoDownloadStatus.setText(video.getStatusString());
           holder.videoThumb.setOnClickListener(null);
           convertView.setOnClickListener(null);
        }



        // The holder is stored after binding so that recycling and the row-click case in onClick
        // can read it back.
        convertView.setTag(holder);
        return convertView;
    }


    @Override
    public void onClick(View v) {

        // Positions come from tags written in getCustomView. Delete asks for confirmation on
        // completed items but cancels unfinished downloads at once.
        switch (v.getId()){
            case R.id.btDelete:
                int pos = (int)v.getTag();
                Video delete = getItem(pos);
                if(delete.isCompleted()) {
                    confirmVideoDeleting(pos);
                }else{
                    cancelVideoDownload(pos);
                }
                break;
            case  R.id.videoItem:
                // The row's tag is its ViewHolder rather than an index, so the position is taken
                // from holder.position.
                ViewHolder holder = (ViewHolder) v.getTag();
                Video holdedVideo = getItem(holder.position);
                if(holdedVideo.isCompleted()) {
                    playVideo(holdedVideo);
                }
                break;
            case R.id.videoThumb:
                Integer position = (Integer)v.getTag();
                Video video = getItem(position);
                if(video.isCompleted()) {
                   playVideo(video);
                }
                break;
            case R.id.btShare:
                Video share = getItem((int)v.getTag());
                shareVideo(share);
                break;

        }
    }

    /**
     * The download service is stopped first; then the record and its file are deleted, and finally
     * the list entry is removed. The context must be a MainActivity.
     */
    public void cancelVideoDownload(int pos){
        Video v = getItem(pos);

        Log.w("Cancel","Cancel");

        MainActivity a = (MainActivity)context;
        a.stopDownloadService(v);

        v.delete(context);
        File file = new File(v.getFilePath());
        file.delete();

        list.remove(pos);

        notifyDataSetChanged();
    }

    public void playVideo(Video video){
        // Audio opens in an external viewer, with a MIME type derived from the file extension, and
        // any exception while starting it is caught. Every other type goes to PlayerActivity with
        // the Video passed as the "video" extra.
        if(video.getType().toLowerCase().contains("audio")){
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                File file = new File(video.getFilePath());
                String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                myIntent.setDataAndType(Uri.fromFile(file), mimetype);

                getContext().startActivity(myIntent);
            } catch (Exception e) { e.getMessage(); }
        }
        else {
            Intent intent = new Intent(getContext(), PlayerActivity.class);
            intent.putExtra("video", video);
            getContext().startActivity(intent);
        }
    }

    public ListView getListView() {
        return listView;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * The dialog is not cancelable, so it closes only through Yes, which deletes the video, or No.
     */
    public void confirmVideoDeleting(final int pos){

        AlertDialog d = new AlertDialog.Builder(context).create();
        d.setTitle(R.string.title_delete_video);
        d.setMessage(context.getString(R.string.notice_file_delete_confirm));
        d.setCancelable(false);
        d.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.bt_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
              deleteVideo(pos);
            }
        });
        d.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.bt_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                dialog.cancel();
            }
        });
        d.setIcon(android.R.drawable.ic_dialog_alert);
        d.show();

    }

    /**
     * The file and the list entry are removed only when video.delete reports success; otherwise an
     * error toast is shown and the list is left unchanged.
     */
    public void deleteVideo(int pos){
        Video video = getItem(pos);
        if(video.delete(context)){
            File file = new File(video.getFilePath());
            file.delete();
            list.remove(pos);
            notifyDataSetChanged();

            Toast.makeText(context, R.string.notice_file_deleted, Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(context, R.string.notice_file_delete_error, Toast.LENGTH_LONG).show();
        }
    }

    public void shareVideo(Video video){
        Intent share = new Intent(Intent.ACTION_SEND);
        if(video.getType().toLowerCase().contains("audio")){
            share.setType("audio/*");
        } else {
            share.setType("video/*");
        }
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(video.getFilePath())));
        share.putExtra(Intent.EXTRA_SUBJECT, "");
        String caption = context.getResources().getString(R.string.title_share_with);
        context.startActivity(Intent.createChooser(share,caption));

    }

    class ViewHolder{
        TextView videoType;
        TextView videoDomain;
        TextView videoDate;
        TextView videoDownloadStatus;
        ImageView videoThumb;
        ImageButton btShare;
        ImageButton btDelete;
        ProgressBar videoDownloadProgress;
        /**
         * This is the position the row was last bound to. The thumbnail handler compares it to
         * decide whether a loaded bitmap still belongs to this row.
         */
        int position;

    }
}
