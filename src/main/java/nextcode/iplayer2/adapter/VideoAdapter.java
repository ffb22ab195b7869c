/*
 * Holds a list that only grows through addVideo and shows each VideoItem as a two-line text row;
 * the click listener passes the bound item on. The horizontal flag only matters when rows are
 * created.
 */
package nextcode.iplayer2.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nextcode.iplayer2.R;
import nextcode.iplayer2.media.VideoItem;

/**
 * Lists videos, one row each, in the order they are added. A tap picks the video.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder>
{
    private final List<VideoItem> videos = new ArrayList<>();
    private final OnVideoClickListener listener;
    private final boolean horizontal;

    /**
     * @param horizontal true for a horizontal list, whose items take only the width they need
     */
    public VideoAdapter(OnVideoClickListener listener, boolean horizontal)
    {
        this.listener = listener;
        this.horizontal = horizontal;
    }

    public void addVideo(VideoItem video)
    {
        videos.add(video);
        // The new item sits at the end: adding a third video notifies position 2, so only that row
        // is inserted.
        notifyItemInserted(videos.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        // The layout's own width is overridden so each row in a horizontal list wraps its text.
        if (horizontal)
            view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final VideoItem video = videos.get(position);

        // The duration is divided into whole seconds for formatElapsedTime: 125000 becomes 125 s,
        // shown as "02:05", and any remainder below 1000 is dropped.
        holder.textView.setText(video.getTitle() + "\n" + DateUtils.formatElapsedTime(video.getDuration() / 1000));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onVideoSelected(video);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return videos.size();
    }

    /** A row of one text, also used by DeviceAdapter. */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The same view as itemView, kept with its TextView type.
         */
        final TextView textView;

        ViewHolder(TextView view)
        {
            super(view);
            textView = view;
        }
    }

    public interface OnVideoClickListener
    {
        void onVideoSelected(VideoItem video);
    }
}
