/*
 * Lists files as rows showing name, size, modification date and a type icon, with a name filter
 * and a per-row menu to rename, delete or share. fileList is the very list handed to the
 * constructor; it is displayed and changed in place. filesFull is a copy taken at construction,
 * and the filter searches it. Rename and delete change the file on disk first and then update the
 * rows. Delete also drops the item from filesFull so a later filter cannot show it again. Tapping
 * a row opens FileHandler with the file's path.
 */
package com.calnodor.viewer.file.txt.format.otherFormats;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.calnodor.viewer.file.txt.format.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> implements Filterable {

    private Context context;
    /**
     * The same object the caller passed in. publishResults clears and refills it, so the caller's
     * list changes with every filter.
     */
    private List<FileItem> fileList;
    /**
     * A new list holding the same FileItem objects. A rename made through fileList is seen here
     * too, but removals must be made in both lists.
     */
    private List<FileItem> filesFull;
    private Filter fileFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<FileItem> filteredList = new ArrayList<>();
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(filesFull);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (FileItem item : filesFull) {
                    if (item.getFileName().toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            fileList.clear();
            if (results.values != null) {
                fileList.addAll((List<FileItem>) results.values);
            }
            notifyDataSetChanged();
        }
    };

    public FileAdapter(Context context, List<FileItem> fileList) {
        this.context = context;
        this.fileList = fileList;
        this.filesFull = new ArrayList<>(fileList);
    }

    @Override
    public FileAdapter.FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.all_files_list, viewGroup, false);
        return new FileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, final int position) {
        final FileItem file = fileList.get(position);
        File fileOnDisk = new File(file.getFilePath());
        String fileSize = formatFileSize(fileOnDisk.length());
        holder.textViewFileSize.setText(fileSize);
        String lastModifiedDate = formatLastModifiedDate(fileOnDisk.lastModified());
        holder.textViewFileDate.setText(lastModifiedDate);
        holder.textViewFileName.setText(file.getFileName());

        setFileTypeIcon(holder.imageViewOptions, file.getFileType());

        // The lambda holds this binding's FileItem and reads its path at tap time, so a path
        // changed by rename is the one opened.
        holder.itemView.setOnClickListener(view -> {
            String filePath = file.getFilePath();
            Intent intent = new Intent(context, FileHandler.class);
            intent.putExtra("FILE_PATH", filePath);
            context.startActivity(intent);
        });

        // The menu is anchored to the type icon, while the click that opens it comes from the
        // separate popmenu view.
        holder.popmenu.setOnClickListener(view -> {
            PopupMenu popupMenu = new PopupMenu(context, holder.imageViewOptions);
            popupMenu.inflate(R.menu.file_options_menu);
            popupMenu.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                if (itemId == R.id.option_rename) {
                    // Rename looks up the item's current index, because the bound position can be
                    // out of date after earlier removals. Delete passes the bound position and
                    // checks it itself.
                    renameFile(fileOnDisk, fileList.indexOf(file));
                    return true;
                } else if (itemId == R.id.option_delete) {
                    deleteFile(fileOnDisk, position);
                    return true;
                } else if (itemId == R.id.option_share) {
                    shareFile(fileOnDisk);
                    return true;
                }
                return false;
            });
            popupMenu.show();
        });
    }

    private void setFileTypeIcon(ImageView imageView, String fileType) {
        // Unknown types fall back to the css icon. The type is lowercased first, so "JSON" and
        // "json" match alike, and fileType must not be null.
        int drawableId = R.drawable.css;
        switch (fileType.toLowerCase()) {
            case "csv":
                drawableId = R.drawable.csv;
                break;
            case "html":
                drawableId = R.drawable.html;
                break;
            case "xml":
                drawableId = R.drawable.xml;
                break;
            case "css":
                drawableId = R.drawable.css;
                break;
            case "php":
                drawableId = R.drawable.php;
                break;
            case "json":
                drawableId = R.drawable.json;
                break;
        }
        imageView.setImageResource(drawableId);
    }

    /**
     * Uses binary units with two decimals: 1536 bytes gives "1.50 KB", 1023 gives "1023 B" and
     * 5242880 gives "5.00 MB". String.format uses the default locale, so the decimal mark may be a
     * comma.
     */
    private String formatFileSize(long fileSize) {
        // 1024 * 1024 * 1024 is computed in int as 1073741824, which still fits, and is then
        // widened to long.
        long gb = 1024 * 1024 * 1024;
        long mb = 1024 * 1024;
        long kb = 1024;

        if (fileSize >= gb) {
            return String.format("%.2f GB", (double) fileSize / gb);
        } else if (fileSize >= mb) {
            return String.format("%.2f MB", (double) fileSize / mb);
        } else if (fileSize >= kb) {
            return String.format("%.2f KB", (double) fileSize / kb);
        } else {
            return fileSize + " B";
        }
    }

    private String formatLastModifiedDate(long timestamp) {
        // Formats in the device's default time zone and locale with the day first; a timestamp of
        // 0 shows the epoch date.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        return sdf.format(new Date(timestamp));
    }

    /**
     * The dialog starts with the current name. The new name is trimmed, must be non-empty and
     * different, and is placed in the same parent directory. File.renameTo reports failure only
     * through its boolean, which is shown as a toast.
     */
    private void renameFile(File file, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Rename);
        final EditText input = new EditText(context);
        input.setText(file.getName());
        builder.setView(input);

        builder.setPositiveButton(R.string.save, (dialog, which) -> {
            String newName = input.getText().toString().trim();
            if (newName.isEmpty()) {
                Toast.makeText(context, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                return;
            }
            if (newName.equals(file.getName())) {
                Toast.makeText(context, "The file name is the same", Toast.LENGTH_SHORT).show();
                return;
            }

            File newFile = new File(file.getParent(), newName);
            if (file.renameTo(newFile)) {
                // The FileItem is changed in place, so filesFull, holding the same object, sees
                // the new name and path too. The set call stores that same object back.
                FileItem fileItem = fileList.get(position);
                fileItem.setFileName(newName);
                fileItem.setFilePath(newFile.getAbsolutePath());
                fileList.set(position, fileItem);
                notifyDataSetChanged();
                Toast.makeText(context, "File renamed", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Rename failed", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        builder.show();
    }

    private void deleteFile(File file, int position) {
        new AlertDialog.Builder(context)
                .setTitle("Delete File")
                .setMessage("Are you sure you want to delete this file?")
                .setPositiveButton(R.string.Delete, (dialog, which) -> {
                    // The file is removed from disk before any list is touched; if delete fails,
                    // both lists stay unchanged.
                    boolean ok = file.delete();
                    if (ok) {
                        // position was captured when the row was bound and may no longer point at
                        // this file after earlier removals. It is used only if the item there
                        // still has this path.
                        if (position >= 0 && position < fileList.size()
                                && fileList.get(position).getFilePath().equals(file.getPath())) {
                            // fileList.remove returns the removed FileItem, which is then removed
                            // from filesFull as well.
                            filesFull.remove(fileList.remove(position));
                            notifyItemRemoved(position);
                            Toast.makeText(context, "File deleted", Toast.LENGTH_SHORT).show();
                        } else {
                            // The bound position is stale, look the item up by its path
                            int actualPos = -1;
                            for (int k = 0; k < fileList.size(); k++) {
                                if (fileList.get(k).getFilePath().equals(file.getPath())) {
                                    actualPos = k;
                                    break;
                                }
                            }
                            if (actualPos != -1) {
                                filesFull.remove(fileList.remove(actualPos));
                                notifyItemRemoved(actualPos);
                                Toast.makeText(context, "File deleted", Toast.LENGTH_SHORT).show();
                            } else {
                                // No row holds this path, so every row is redrawn instead of one
                                // row being removed.
                                notifyDataSetChanged();
                            }
                        }
                    } else {
                        Toast.makeText(context, "Delete failed", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void shareFile(File file) {
        if (file != null && file.exists()) {
            try {
                // The authority is the package name plus ".provider" and must match the provider
                // declared for the app. getUriForFile throws IllegalArgumentException for a file
                // outside the provider's configured paths, and that case is reported in the long
                // toast below.
                Uri uri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".provider",
                        file
                );

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("*/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Gives the app picked in the chooser temporary read access to the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(shareIntent, "Share file"));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Toast.makeText(context, "Unsupported file path:\n" + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "File not found", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public int getItemCount() {
        return fileList.size();
    }

    @Override
    public Filter getFilter() {
        return fileFilter;
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        TextView textViewFileName, textViewFileSize, textViewFileDate;
        /**
         * imageViewOptions shows the file-type icon and anchors the popup menu; popmenu is the
         * view whose click opens that menu.
         */
        ImageView imageViewOptions, popmenu;

        public FileViewHolder(View itemView) {
            super(itemView);
            textViewFileName = itemView.findViewById(R.id.textViewFileName);
            imageViewOptions = itemView.findViewById(R.id.imageViewOptions);
            popmenu = itemView.findViewById(R.id.popmenu);
            textViewFileSize = itemView.findViewById(R.id.textViewFileSize);
            textViewFileDate = itemView.findViewById(R.id.textViewFileDate);
        }
    }
}
