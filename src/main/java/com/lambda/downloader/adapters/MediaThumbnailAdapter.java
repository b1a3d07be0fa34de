/*
 * Binds DownloadedFile entries to rows that show a title and a small thumbnail. Each row keeps a
 * ViewHolder as its tag, and the holder records the media id it last displayed. Rebinding the same
 * item therefore only updates the title and skips thumbnail work. Otherwise the old bitmap is
 * recycled, and a new thumbnail is loaded synchronously on the calling thread. Files whose title
 * ends in ".mp4" are treated as video and all others as images. setItems and removeItem change the
 * list and notify the view.
 */
package com.lambda.downloader.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.reporting.errors.ErrorLogger;
import com.lambda.downloader.model.DownloadedFile;
import com.lambda_apps.insta_fb_vid_dlder.R;

import java.util.ArrayList;

/**
 * Shows a thumbnail and title for each downloaded file. MediaStore is asked by media id first;
 * if it has nothing, the thumbnail is built from the file itself.
 */
public final class MediaThumbnailAdapter extends  BaseAdapter{
    private final LayoutInflater inflater;
    private ArrayList<DownloadedFile> items;
    private ContentResolver resolver;
    private final Context context;

    @Override
    public long getItemId(int position) {
        // Uses the MediaStore media id as the row id.
        return items.get(position).getMediaId();
    }

    public void setItems(ArrayList<DownloadedFile> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public MediaThumbnailAdapter(Context context, ArrayList<DownloadedFile> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.resolver = context.getContentResolver();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return getMediaItem(position);
    }

    public void removeItem(DownloadedFile downloadedFile) {
        // Removal goes by equals; if the file is not in the list, nothing is removed, but the view
        // is still notified.
        items.remove(downloadedFile);
        this.notifyDataSetChanged();
    }

    public DownloadedFile getMediaItem(int position) {
        return items.get(position);
    }

    public View getView(int position, View view, final ViewGroup container) {
        final DownloadedFile downloadedFile = getMediaItem(position);

        final ViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.listitem, container, false);
            holder = new ViewHolder();

            holder.thumbnailView = (ImageView) view
                    .findViewById(R.id.media_thumbnail);
            holder.nameView = (TextView) view
                    .findViewById(R.id.media_display_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            // The row already shows this item's thumbnail, so only the title is synced, for
            // example after a rename, and no bitmap is decoded.
            if (holder.mediaId == downloadedFile.getMediaId()) {
                String shownFileName = holder.nameView.getText().toString();
                String actualFileName = downloadedFile.getTitle();
                if (!shownFileName.equals(actualFileName)) {
                    holder.nameView.setText(downloadedFile.getTitle());
                }
                return view;
            }
        }

        // Recorded before loading, so the next bind of the same item can take the early return
        // above.
        holder.mediaId = downloadedFile.getMediaId();

        final TextView displayNameView = holder.nameView;
        final ImageView thumbnailView = holder.thumbnailView;
        //release the previous bitmap before setting a new one
        try {
            Drawable previousDrawable = thumbnailView.getDrawable();
            if (previousDrawable != null && previousDrawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) previousDrawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null) bitmap.recycle();
            }
            // Cleared right after recycling so the view never draws a recycled bitmap; the catch
            // does the same if recycling fails.
            thumbnailView.setImageBitmap(null);

        } catch (Exception ex) {
            thumbnailView.setImageBitmap(null);
        }
        final String displayName = downloadedFile.getTitle();
        displayNameView.setText(displayName);
        Bitmap bitmap = null;

        try {
            // The choice rests only on the title suffix and ignores case: "Clip.MP4" takes the
            // video path, and everything else, including other video formats, takes the image
            // path.
            if (displayName.toLowerCase().endsWith(".mp4")) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver,
                        holder.mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                if (bitmap != null) {
                    thumbnailView.setImageBitmap(bitmap);
                } else {
                    // Used when MediaStore has no cached thumbnail; it grabs a frame from the file
                    // itself and may return null, which leaves the image blank.
                    bitmap = ThumbnailUtils.createVideoThumbnail
                            (downloadedFile.getAbsolutePath(),
                                    MediaStore.Images.Thumbnails.MICRO_KIND);
                    thumbnailView.setImageBitmap(bitmap);
                }
            } else {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver,
                        holder.mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                if (bitmap != null) {
                    thumbnailView.setImageBitmap(bitmap);
                } else {
                    bitmap = BitmapFactory.decodeFile(downloadedFile.getAbsolutePath());
                    // Decodes the full image and then scales and crops it to 96x96; if decoding
                    // fails, the result is null and the image stays blank.
                    Bitmap thumbImage = ThumbnailUtils.extractThumbnail(bitmap, 96, 96);
                    thumbnailView.setImageBitmap(thumbImage);
                }
            }
        } catch (Exception e) {
            // Any failure leaves the row with its title and no thumbnail.
            ErrorLogger.log(e);
        }
        return view;
    }


    /**
     * Stored as the row's tag; mediaId is the item whose thumbnail the row currently shows.
     */
    static class ViewHolder {
        long mediaId;
        TextView nameView;
        ImageView thumbnailView;
    }
}
