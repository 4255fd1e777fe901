/*
 * Renders browsing history entries as list rows with a title, a URL and a favicon looked up by
 * URL. getView and getDropDownView share getCustomView, which inflates a row from the configured
 * layout only when no recycled view is passed in, and tags each row with its History entry. The
 * context must be an Activity for inflation to work.
 */
package ixrivel.download.video.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ixrivel.download.video.IconCache;
import ixrivel.download.video.R;
import ixrivel.download.video.entity.History;

import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<History> implements View.OnClickListener{

    Context context;
    private int layoutResource;

    /**
     * This is the same list object given to the superclass, and getItem reads it directly by
     * index.
     */
    ArrayList<History> list;

    public HistoryAdapter(Context c, int res, ArrayList<History> objects) {
        super(c, res, objects);
        this.context = c;
        setLayoutResource(res);
        list = objects;
    }

    @Override
    public History getItem(int pos) {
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
     * A new holder is built and every child view looked up again on each bind, whether or not the
     * row was recycled.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        History history = getItem(position);

        if (convertView == null) {
            final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(getLayoutResource(), parent, false);
        }

        ViewHolder holder = new ViewHolder();

        holder.historyTitle = (TextView)convertView.findViewById(R.id.historyTitle);
        holder.historyUrl = (TextView)convertView.findViewById(R.id.historyUrl);
        holder.favIcon = (ImageView) convertView.findViewById(R.id.favIcon);

        holder.historyTitle.setText(history.getTitle());
        holder.historyUrl.setText(history.getUrl());

        // Icons are looked up by the entry's URL. On a miss (null), the row shows the default
        // globe.
        IconCache ic = new IconCache(getContext());
        Bitmap icon = ic.get(history.getUrl());
        if(icon  != null){
            holder.favIcon.setImageBitmap(icon);
        } else {
            holder.favIcon.setImageResource(R.drawable.ic_world);
        }


        // The row is tagged with the History entry itself rather than a holder, so whatever reads
        // the tag gets the entry directly.
        convertView.setTag(history);

        return convertView;
    }

    @Override
    public void onClick(View v) {

    }


    public int getLayoutResource() {
        return layoutResource;
    }

    public void setLayoutResource(int layoutResource) {
        this.layoutResource = layoutResource;
    }

    class ViewHolder{
        TextView historyTitle;
        TextView historyUrl;
        ImageView favIcon;
    }

}
