/*
 * Displays a possibly very large text in a RecyclerView by splitting it into chunks of at most
 * about 12,000 characters, each shown in its own selectable TextView row. prepare computes the
 * chunk boundaries as parallel start and end offset arrays, so it can run ahead of time and its
 * result can be handed to setPreparedText. setText does both steps at once. Each row binds
 * text.subSequence(start, end) for its position.
 */
package com.calnodor.viewer.file.txt.format.TxtReader;

import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

public final class LargeTextAdapter extends RecyclerView.Adapter<LargeTextAdapter.TextHolder> {

    /**
     * Upper bound on a chunk's length before it is pulled back to the last newline inside it.
     */
    private static final int TARGET_CHUNK_SIZE = 12_000;

    /**
     * Immutable result of prepare: chunk i spans text[starts[i], ends[i]), and both arrays have
     * the same length, which is at least 1.
     */
    public static final class PreparedText {
        final String text;
        final int[] starts;
        final int[] ends;

        private PreparedText(String text, int[] starts, int[] ends) {
            this.text = text;
            this.starts = starts;
            this.ends = ends;
        }
    }

    static final class TextHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        TextHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }

    /**
     * Defaults describe one empty chunk, so getItemCount is 1 before any text is set.
     */
    private String text = "";
    private int[] starts = {0};
    private int[] ends = {0};

    public static PreparedText prepare(String source) {
        String value = source == null ? "" : source;
        // Initial capacity guess; for example, 30,000 chars gives 30000 / 12000 + 2 = 4 slots, and
        // the arrays double if that runs out.
        int estimated = Math.max(1, (value.length() / TARGET_CHUNK_SIZE) + 2);
        int[] chunkStarts = new int[estimated];
        int[] chunkEnds = new int[estimated];
        int count = 0;
        int start = 0;

        while (start < value.length()) {
            int end = Math.min(start + TARGET_CHUNK_SIZE, value.length());
            if (end < value.length()) {
                // lastIndexOf searches backward from end inclusive, so a chunk ends just after a
                // newline. For example, with start 0, end 12,000 and a newline at 11,500, the
                // chunk becomes [0, 11,501). A newline exactly at index end yields a 12,001-char
                // chunk.
                int lineBreak = value.lastIndexOf('\n', end);
                // Rejects -1 (no newline) and a newline at start itself; either keeps the hard cut
                // at TARGET_CHUNK_SIZE chars.
                if (lineBreak > start) {
                    end = lineBreak + 1;
                }
            }

            if (count == chunkStarts.length) {
                // count equals the current length here and is at least 1, so doubling always grows
                // the arrays.
                int newSize = count * 2;
                chunkStarts = Arrays.copyOf(chunkStarts, newSize);
                chunkEnds = Arrays.copyOf(chunkEnds, newSize);
            }
            chunkStarts[count] = start;
            chunkEnds[count] = end;
            count++;
            start = end;
        }
        // Empty input never enters the loop; forcing count to 1 keeps the zero-filled first slot
        // as a single [0, 0) chunk, shown as one empty row.
        if (count == 0) {
            count = 1;
        }

        // Arrays are trimmed to count so their length is the item count.
        return new PreparedText(
                value,
                Arrays.copyOf(chunkStarts, count),
                Arrays.copyOf(chunkEnds, count)
        );
    }

    public void setPreparedText(PreparedText preparedText) {
        // null is treated as empty text.
        PreparedText text = preparedText != null ? preparedText : prepare("");
        this.text = text.text;
        this.starts = text.starts;
        this.ends = text.ends;
        // The whole list is rebound because both the chunk count and every boundary may have
        // changed.
        notifyDataSetChanged();
    }

    public void setText(String source) {
        setPreparedText(prepare(source));
    }

    @NonNull
    @Override
    public TextHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        ));
        view.setTextColor(0xFF24221F);
        view.setTextSize(18f);
        view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        view.setTextIsSelectable(true);
        view.setIncludeFontPadding(false);
        // Adds 2 px to each line and multiplies line height by 1.35.
        view.setLineSpacing(2f, 1.35f);
        return new TextHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TextHolder holder, int position) {
        // The offsets come from prepare for this same text, so they always lie within it.
        holder.textView.setText(text.subSequence(starts[position], ends[position]));
    }

    @Override
    public void onViewRecycled(@NonNull TextHolder holder) {
        // Clearing on recycle drops the idle view's reference to the chunk text.
        holder.textView.setText(null);
    }

    @Override
    public int getItemCount() {
        // One row per chunk; never 0, because both prepare and the defaults produce at least one
        // chunk.
        return starts.length;
    }
}
