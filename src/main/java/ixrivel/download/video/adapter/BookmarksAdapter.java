/*
 * Lists saved bookmarks as rows that show a title, a URL and a favicon, and lets each row's delete
 * button remove its bookmark. getView and getDropDownView both render through getCustomView, which
 * inflates a row only when no recycled view is passed in and tags the delete button with the row
 * position. onClick reads that position back, deletes the bookmark through DataHelper, then drops
 * it from the shared list and refreshes, so storage and the list stay in step. The context must be
 * an Activity, because rows are inflated with its layout inflater.
 */
package ixrivel.download.video.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ixrivel.download.video.IconCache;
import ixrivel.download.video.R;
import ixrivel.download.video.database.DataHelper;
import ixrivel.download.video.entity.Bookmark;

import java.util.ArrayList;

public class BookmarksAdapter extends ArrayAdapter<Bookmark> implements View.OnClickListener{

    Context context;
    private int layoutResource;
    /**
     * This is the same list object handed to the superclass, so removals made here also change the
     * adapter's count.
     */
    ArrayList<Bookmark> list;

    public BookmarksAdapter(Context c, int res, ArrayList<Bookmark> objects) {
        super(c, res, objects);
        this.context = c;
        setLayoutResource(res);
        list = objects;
    }

    @Override
    public Bookmark getItem(int pos) {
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
     * The holder is built fresh on every call and never stored on the view, so the child views are
     * looked up again even when the row is recycled.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        Bookmark bookmark = getItem(position);

        if (convertView == null) {
            final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(getLayoutResource(), parent, false);
        }

        ViewHolder holder = new ViewHolder();

        holder.bookmarkUrl = (TextView)convertView.findViewById(R.id.bookmarkUrl);
        holder.bookmarkTitle = (TextView)convertView.findViewById(R.id.bookmarkTitle);
        holder.favIcon = (ImageView) convertView.findViewById(R.id.favIcon);
        holder.btDeleteHistory = (ImageButton) convertView.findViewById(R.id.btDeleteHistory);

        holder.bookmarkTitle.setText(bookmark.getTitle());
        holder.bookmarkUrl.setText(bookmark.getUrl());

        IconCache ic = new IconCache(getContext());
        Bitmap icon = ic.get(bookmark.getUrl());
        // With no cached icon, the row shows the default globe.
        if(icon  != null){
            holder.favIcon.setImageBitmap(icon);
        } else {
            holder.favIcon.setImageResource(R.drawable.ic_world);
        }

        // The position tag is rewritten on each bind, so after a removal and refresh it matches
        // the row's new index; for example, removing index 1 of three rows shifts the old index 2
        // to 1.
        holder.btDeleteHistory.setTag(position);
        holder.btDeleteHistory.setOnClickListener(this);


        convertView.setTag(bookmark);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btDeleteHistory:
                // The bookmark is deleted from storage first; only then is it removed by index
                // from the list and the view told to redraw.
                int bPos = (int)v.getTag();

                Bookmark b = getItem(bPos);
                DataHelper db = new DataHelper(context);
                db.deleteBookmark(b);

                list.remove(bPos);
                notifyDataSetChanged();
                break;
        }
    }


    class ViewHolder{
        TextView bookmarkUrl;
        TextView bookmarkTitle;
        ImageView favIcon;
        ImageButton btDeleteHistory;
    }

    public int getLayoutResource() {
        return layoutResource;
    }

    public void setLayoutResource(int layoutResource) {
        this.layoutResource = layoutResource;
    }
}
