package com.calnodor.viewer.file.txt.format.docReader;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

// SKELETON: to be written
public class DocContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public DocContentAdapter(List<Object> items, int textSize) {}
    public void updateTextSize(int size) {}
    public void setSearchQuery(String query) {}
    public void release() {}
    @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int t) { return new RecyclerView.ViewHolder(new View(p.getContext())) {}; }
    @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int pos) {}
    @Override public int getItemCount() { return 0; }
}
