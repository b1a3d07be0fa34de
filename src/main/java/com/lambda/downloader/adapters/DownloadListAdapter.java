/*
 * Binds a caller-supplied list of DownloadRecord entries to rows that show a file name and a
 * cancel button. Pressing cancel removes the row's entry from the list and removes its download
 * from DownloadManager, refreshes the list, and then calls InterstitialHelper.tryShow. setItems
 * keeps the passed list instance rather than copying it, so removals change the caller's list as
 * well.
 */
package com.lambda.downloader.adapters;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.reporting.errors.ErrorLogger;
import com.lambda.InterstitialHelper;
import com.lambda.downloader.model.DownloadRecord;
import com.lambda_apps.insta_fb_vid_dlder.R;

import java.util.ArrayList;

public class DownloadListAdapter extends BaseAdapter {
    ArrayList<DownloadRecord> items;
    LayoutInflater inflater;
    DownloadManager downloadManager;
    Activity activity;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the DownloadManager ids, so they stay the same across refreshes.
        return items.get(position).getDownloadId();
    }

    public DownloadListAdapter(ArrayList<DownloadRecord> items, Activity activity) {

        this.items = items;
        inflater = LayoutInflater.from(activity);
        downloadManager = (DownloadManager)
                activity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        this.activity = activity;
    }

    public void setItems(ArrayList<DownloadRecord> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        View listItem = null;
        // The -100 tag marks rows inflated by this adapter; any other recycled view is discarded
        // and a fresh row is inflated. The tag is cast to Integer, so a tag of another type would
        // throw.
        if (convertView != null && convertView.getTag() != null &&
                (Integer) convertView.getTag() == -100)
            listItem = convertView;
        else {
            listItem = inflater.inflate(R.layout.downloads_listview_item, parent, false);
        }

        listItem.setTag(-100);

        final DownloadRecord record = (DownloadRecord) getItem(position);

        TextView videoNameView = (TextView) listItem.findViewById(R.id.video_name_textView);
        videoNameView.setText(record.getFileName());

        View cancelButton = listItem.findViewById(R.id.cancel_download_imagebutton);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The row is dropped from the list before the download is removed;
                    // DownloadManager.remove stops the download and deletes any partial or
                    // complete file.
                    items.remove(position);
                    downloadManager.remove(record.getDownloadId());
                    DownloadListAdapter.this.notifyDataSetChanged();
                } catch (Exception ex) {
                    // Even on failure the list is redrawn, so it reflects whatever was already
                    // removed.
                    DownloadListAdapter.this.notifyDataSetChanged();
                    ErrorLogger.log(ex);
                }
                // Runs whether or not the cancel succeeded.
                InterstitialHelper.tryShow(activity);
            }
        });
        return listItem;
    }
}
