/*
 * Renders a parsed document as a vertical list of rows in a RecyclerView, one row per
 * DocumentElement. setElements installs the list, and getItemViewType turns each element's Type
 * into one of three view-type codes. onCreateViewHolder then inflates the matching layout and
 * holder, and onBindViewHolder casts the element's untyped content to what that holder's bind
 * expects. The holders keep no state beyond their views. The table and image binds clear what a
 * recycled row showed before they fill it.
 */
package com.calnodor.viewer.file.txt.format.docReader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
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

import java.util.ArrayList;
import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_PARAGRAPH = 0;
    private static final int VIEW_TYPE_TABLE = 1;
    private static final int VIEW_TYPE_IMAGE = 2;
    private final Context context;
    /**
     * Starts empty so getItemCount returns 0 before setElements is called. setElements keeps the
     * caller's list object itself, so later edits to that list show only after another notify.
     */
    private List<DocumentElement> elements = new ArrayList<>();

    public DocumentAdapter(Context context) {
        this.context = context;
    }

    public void setElements(List<DocumentElement> elements) {
        this.elements = elements;
        // A full refresh, because the new list may share nothing with the old one and no per-item
        // change is known.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        DocumentElement.Type type = elements.get(position).getType();
        switch (type) {
            case PARAGRAPH:
                return VIEW_TYPE_PARAGRAPH;
            case TABLE:
                return VIEW_TYPE_TABLE;
            case IMAGE:
                return VIEW_TYPE_IMAGE;
            default:
                // Not reached for the three current enum constants. A constant added without a
                // case here yields -1, which onCreateViewHolder rejects with
                // IllegalArgumentException.
                return -1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (viewType) {
            case VIEW_TYPE_PARAGRAPH:
                View paragraphView = inflater.inflate(R.layout.item_text, parent, false);
                return new ParagraphViewHolder(paragraphView);
            case VIEW_TYPE_TABLE:
                View tableView = inflater.inflate(R.layout.item_table, parent, false);
                return new TableViewHolder(tableView);
            case VIEW_TYPE_IMAGE:
                View imageView = inflater.inflate(R.layout.item_image, parent, false);
                return new ImageViewHolder(imageView);
            default:
                throw new IllegalArgumentException("Invalid view type");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DocumentElement element = elements.get(position);
        // RecyclerView sets the holder's view type from getItemViewType, so each holder cast
        // matches the holder created for it. The content must match the Type: a List of TextRun
        // for PARAGRAPH, a List of String lists for TABLE, a byte array for IMAGE. A wrong content
        // class fails the cast here, while a wrong element class inside a list fails later in
        // bind, since generic casts are unchecked.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_PARAGRAPH:
                ParagraphViewHolder paragraphViewHolder = (ParagraphViewHolder) holder;
                paragraphViewHolder.bind((List<TextRun>) element.getContent());
                break;
            case VIEW_TYPE_TABLE:
                TableViewHolder tableViewHolder = (TableViewHolder) holder;
                tableViewHolder.bind((List<List<String>>) element.getContent());
                break;
            case VIEW_TYPE_IMAGE:
                ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                // Bind the byte[] content and aspect ratio to the ImageViewHolder
                imageViewHolder.bind((byte[]) element.getContent(), element.getAspectRatioX(), element.getAspectRatioY());
                break;
        }
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    // ViewHolder for displaying images
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
        }

        /**
         * The ImageView is cleared first, so null, empty or undecodable data leaves it empty
         * rather than showing a recycled row's picture.
         */
        public void bind(byte[] imageData, float aspectRatioX, float aspectRatioY) {
            imageView.setImageDrawable(null);
            if (imageData != null && imageData.length > 0) {
                // Decode byte[] into Bitmap
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                if (bitmap != null) {
                    // Calculate the target height based on aspect ratio
                    int padding = itemView.getPaddingLeft() + itemView.getPaddingRight();
                    // The width comes from the whole display, in pixels, minus only this row's
                    // left and right padding.
                    int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                    int availableWidth = screenWidth - padding;
                    // Height follows the element's Y/X ratio. For a 1080-pixel display, 32 pixels
                    // of padding and ratios X=4, Y=3, availableWidth is 1048 and targetHeight is
                    // (int)(1048 × 0.75) = 786. The ratios must give a height of at least one
                    // pixel, since createScaledBitmap throws IllegalArgumentException for a width
                    // or height of 0 or less.
                    float aspectRatio = aspectRatioY / aspectRatioX;
                    int targetHeight = (int) (availableWidth * aspectRatio);

                    // Scale the bitmap to fit the container
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, availableWidth, targetHeight, true);
                    imageView.setImageBitmap(scaledBitmap);

                    // Recycle the original bitmap if it's not the same
                    if (bitmap != scaledBitmap) {
                        bitmap.recycle();
                    }
                }
            }
        }
    }

    // ViewHolder for displaying a paragraph of formatted text
    public class ParagraphViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public ParagraphViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
        }

        public void bind(List<TextRun> textRuns) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // Offset in the builder where the current run begins. Every span for a run covers
            // start to start plus the run's length, and start then advances by that length.
            int start = 0;

            for (TextRun run : textRuns) {
                String text = run.getText();
                spannableStringBuilder.append(text);

                if (run.isBold()) {
                    // EXCLUSIVE_EXCLUSIVE keeps each span from spreading onto the text the next
                    // run appends at its end.
                    spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (run.isItalic()) {
                    spannableStringBuilder.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (run.isUnderline()) {
                    spannableStringBuilder.setSpan(new UnderlineSpan(), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // A colour of -1 is taken as no colour of its own, so no span is set and the
                // TextView's colour applies.
                if (run.getColor() != -1) {
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(run.getColor()), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Set the font size to half of the run's font size, in dp
                float fontSizeInDp = run.getFontSize() / 2.0f;
                // The cast truncates: a run size of 24 gives 12 dp, while 23 gives 11.5 and then
                // 11. The true flag makes the size be read as dp, not pixels.
                AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan((int) fontSizeInDp, true);
                spannableStringBuilder.setSpan(sizeSpan, start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                start += text.length();
            }

            // Set alignment
            if (!textRuns.isEmpty()) {
                int alignment = textRuns.get(0).getAlignment(); // Get alignment from the first run
                // Only codes 1, 2 and 3 have cases; any other value, 0 included, falls to START.
                switch (alignment) {
                    case 1: // Center
                        textView.setGravity(Gravity.CENTER);
                        break;
                    case 2: // Right
                        textView.setGravity(Gravity.END);
                        break;
                    // Justified gets the same START gravity as left; no justification is applied.
                    case 3: // Justified
                        textView.setGravity(Gravity.START);
                        break;
                    default: // Left
                        textView.setGravity(Gravity.START);
                        break;
                }
            }

            // Set the formatted text
            textView.setText(spannableStringBuilder);
        }
    }

    // ViewHolder for displaying tables
    public class TableViewHolder extends RecyclerView.ViewHolder {
        private final TableLayout tableLayout;
        /**
         * Taken from the inflated row rather than the adapter, and used to build each row and cell
         * view.
         */
        private final Context context;

        public TableViewHolder(@NonNull View itemView) {
            super(itemView);
            tableLayout = itemView.findViewById(R.id.tableLayout);
            context = itemView.getContext();
        }

        public void bind(List<List<String>> tableData) {
            tableLayout.removeAllViews(); // Clear any previous rows

            // Each inner list becomes one TableRow and each string one bordered cell. Rows may
            // differ in length, and TableLayout takes its column count from the row with the most
            // cells.
            for (List<String> row : tableData) {
                TableRow tableRow = new TableRow(context);
                tableRow.setLayoutParams(new TableLayout.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT
                ));

                for (String cell : row) {
                    TextView textView = new TextView(context);
                    textView.setText(cell);
                    // setPadding takes pixels, so these 8 are not scaled by screen density.
                    textView.setPadding(8, 8, 8, 8);
                    textView.setBackgroundResource(R.drawable.table_cell_border); // Add border
                    // Cells wrap their text, so each column is as wide as its widest cell.
                    TableRow.LayoutParams params = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT
                    );
                    textView.setLayoutParams(params);
                    tableRow.addView(textView);
                }

                tableLayout.addView(tableRow);
            }
        }
    }
}
