/*
 * Turns the extractor's item list into RecyclerView rows: a table item becomes a TableLayout of
 * cells, an image item a downsampled bitmap, and anything else styled text. Text rows rebuild
 * their spans at each bind from the current textSize and searchQuery, so updateTextSize and
 * setSearchQuery only store the value and rebind everything. Every image holder created is kept in
 * a set so that release can recycle their bitmaps; in the meantime onViewRecycled frees them one
 * row at a time.
 */
package com.calnodor.viewer.file.txt.format.docReader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calnodor.viewer.file.txt.format.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the extracted document: one row per paragraph, table or picture. Run sizes are drawn
 * relative to the current text size, so a pinch scales headings and body text together.
 */
public class DocContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_TEXT = 0;
    private static final int TYPE_TABLE = 1;
    private static final int TYPE_IMAGE = 2;
    /** The run size (in points) drawn at exactly the text size. */
    private static final float BODY_POINTS = 11f;
    private static final int HIGHLIGHT_COLOR = 0xFFFFEB3B;

    /**
     * The caller's list, used as given; each item is a table, an image, or is drawn as text.
     */
    private final List<Object> items;
    /**
     * In sp. Text rows and table cells use it directly, and run sizes are scaled relative to it.
     */
    private int textSize;
    private String searchQuery = "";
    private final Set<ImageHolder> imageHolders = new HashSet<>();

    public DocContentAdapter(List<Object> items, int textSize) {
        this.items = items;
        this.textSize = textSize;
    }

    public void updateTextSize(int size) {
        textSize = size;
        notifyDataSetChanged();
    }

    public void setSearchQuery(String query) {
        // Null becomes empty and the query is trimmed; an empty query turns highlighting off.
        searchQuery = query == null ? "" : query.trim();
        notifyDataSetChanged();
    }

    /** Frees the pictures decoded for the image rows. */
    public void release() {
        // Covers every holder this adapter has created, not only the rows on screen; afterwards
        // the set is empty.
        for (ImageHolder holder : imageHolders) holder.clear();
        imageHolders.clear();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // Anything that is neither a table nor an image becomes a text row, including items that
        // are not TextContent.
        if (item instanceof DocExtractorClass.TableContent) return TYPE_TABLE;
        if (item instanceof DocExtractorClass.ImageContent) return TYPE_IMAGE;
        return TYPE_TEXT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_TABLE) {
            return new TableHolder(inflater.inflate(R.layout.item_table, parent, false));
        }
        if (viewType == TYPE_IMAGE) {
            ImageHolder holder = new ImageHolder(inflater.inflate(R.layout.item_image, parent, false));
            imageHolders.add(holder);
            return holder;
        }
        return new TextHolder(inflater.inflate(R.layout.item_text, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (holder instanceof TableHolder) {
            bindTable((TableHolder) holder, (DocExtractorClass.TableContent) item);
        } else if (holder instanceof ImageHolder) {
            ((ImageHolder) holder).bind((DocExtractorClass.ImageContent) item);
        } else {
            TextView textView = ((TextHolder) holder).textView;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            textView.setText(styledText(item));
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Frees the bitmap of a row leaving the screen instead of waiting for release.
        if (holder instanceof ImageHolder) ((ImageHolder) holder).clear();
        super.onViewRecycled(holder);
    }

    private CharSequence styledText(Object item) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (!(item instanceof DocExtractorClass.TextContent)) {
            // A non-paragraph item shows its toString, and a null item shows as empty text.
            return item == null ? "" : item.toString();
        }
        DocExtractorClass.TextContent paragraph = (DocExtractorClass.TextContent) item;
        // The bullet or number comes first, followed by a space. bodyStart marks where the runs
        // begin, so the search never highlights the prefix.
        if (paragraph.bulletOrNumber != null) text.append(paragraph.bulletOrNumber).append(' ');
        int bodyStart = text.length();
        for (DocExtractorClass.TextContent.TextSegment segment : paragraph.segments) {
            if (segment.text == null || segment.text.isEmpty()) continue;
            int start = text.length();
            text.append(segment.text);
            int end = text.length();
            // Bold and italic together need the single BOLD_ITALIC style.
            if (segment.bold && segment.italic) span(text, new StyleSpan(Typeface.BOLD_ITALIC), start, end);
            else if (segment.bold) span(text, new StyleSpan(Typeface.BOLD), start, end);
            else if (segment.italic) span(text, new StyleSpan(Typeface.ITALIC), start, end);
            if (segment.underline) span(text, new UnderlineSpan(), start, end);
            // OR-ing in 0xFF000000 makes the color fully opaque, so a plain RGB value such as
            // 0x00FF0000 draws as opaque red 0xFFFF0000 instead of being invisible.
            if (segment.color != null) span(text, new ForegroundColorSpan(0xFF000000 | segment.color), start, end);
            // Example: a 22 pt run gets 22 / 11 = 2.0, so at textSize 16 it draws at 32 sp. A size
            // of 0 or less leaves the run at the text size.
            if (segment.fontSize > 0) span(text, new RelativeSizeSpan(segment.fontSize / BODY_POINTS), start, end);
        }
        // Case is ignored, as in the viewer's search. Matching the text itself keeps the offsets
        // right where a lowered copy would change length, as with a capital dotted I.
        if (!searchQuery.isEmpty()) {
            // Pattern.quote makes characters such as "." or "(" in the query match literally.
            Matcher match = Pattern.compile(Pattern.quote(searchQuery),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
            // find(at) resets the matcher and searches from at. The query is never empty, so each
            // match ends past its start and the loop always moves forward until no match is left.
            for (int at = bodyStart; match.find(at); at = match.end()) {
                span(text, new BackgroundColorSpan(HIGHLIGHT_COLOR), match.start(), match.end());
            }
        }
        return text;
    }

    private static void span(SpannableStringBuilder text, Object span, int start, int end) {
        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void bindTable(TableHolder holder, DocExtractorClass.TableContent table) {
        Context context = holder.itemView.getContext();
        // 6 dp of cell padding in pixels, e.g. 6 × 3.0 = 18 px at density 3.0.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics()));
        // A recycled holder still holds the previous table's rows.
        holder.tableLayout.removeAllViews();
        // Rows and cells are rebuilt at every bind. A row with fewer cells than the others simply
        // ends short.
        for (List<String> row : table.rows) {
            TableRow tableRow = new TableRow(context);
            for (String cellText : row) {
                TextView cell = new TextView(context);
                cell.setText(cellText);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                cell.setTextColor(holder.itemView.getResources().getColor(R.color.text_color, null));
                cell.setBackgroundResource(R.drawable.table_cell_border);
                cell.setPadding(padding, padding, padding, padding);
                tableRow.addView(cell);
            }
            holder.tableLayout.addView(tableRow);
        }
    }

    static final class TextHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        TextHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.textView);
        }
    }

    static final class TableHolder extends RecyclerView.ViewHolder {
        final TableLayout tableLayout;

        TableHolder(View view) {
            super(view);
            tableLayout = view.findViewById(R.id.tableLayout);
        }
    }

    static final class ImageHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        Bitmap bitmap;

        ImageHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
        }

        void bind(DocExtractorClass.ImageContent image) {
            // A reused holder drops its old bitmap before decoding the new one.
            clear();
            // The screen width in pixels is the target width for downsampling.
            bitmap = decode(image.data, imageView.getResources().getDisplayMetrics().widthPixels);
            imageView.setImageBitmap(bitmap);
        }

        void clear() {
            // The view releases the bitmap before it is recycled, so it never draws a recycled
            // bitmap.
            imageView.setImageDrawable(null);
            if (bitmap != null) bitmap.recycle();
            bitmap = null;
        }

        /**
         * Decodes at a power-of-two reduction that still covers the screen width, so a camera photo
         * does not take a full-size bitmap. Formats Android cannot decode (WMF, EMF) give null.
         */
        private static Bitmap decode(byte[] data, int maxWidth) {
            if (data == null) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the image size and allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (maxWidth > 0 && options.outWidth / (sample * 2) >= maxWidth) sample *= 2;
            // Fresh options, so inJustDecodeBounds is off for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
    }
}
