/*
 * Shows a list of files by name, one row each. The list is replaced as a whole through setList.
 */
package com.data.sharing.copymydata.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.data.sharing.copymydata.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The files sent in this transfer, by name.
 */
public class SendAdapter extends RecyclerView.Adapter<SendAdapter.ViewHolder> {

    private final Activity activity;
    /**
     * Starts empty, so the adapter can be shown before any list is set.
     */
    private ArrayList<File> list = new ArrayList<>();

    public SendAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Same as setList.
     */
    public void setListmain(ArrayList<File> list) {
        setList(list);
    }

    public void setList(ArrayList<File> list) {
        // Keeps the given list itself, so later changes to it show up after the next notify.
        this.list = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Only the last part of each File's path is shown.
        holder.tv_name.setText(list.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name;

        ViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
        }
    }
}
