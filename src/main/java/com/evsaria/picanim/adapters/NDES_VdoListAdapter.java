/*
 * Fills a RecyclerView grid with one cell per video entry in the list. Glide loads each cell's
 * image from the entry's file path with a center crop. Tapping a cell starts
 * NDES_VideoViewActivity and passes that path under the "vdoUri" extra. setVideos swaps in a copy
 * of a new list and redraws every cell.
 */
package com.evsaria.picanim.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evsaria.picanim.R;
import com.evsaria.picanim.activites.NDES_VideoViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NDES_VdoListAdapter extends RecyclerView.Adapter<NDES_VdoListAdapter.MyViewHolder> {
    public Context context;
    public List<NDES_Model_Vdo> videos;
    OnItemClickListener onItemClickListener;
    public interface OnItemClickListener  {

    }

    public NDES_VdoListAdapter(List<NDES_Model_Vdo> videos, Context context, OnItemClickListener onItemClickListener) {
        this.videos = videos;
        this.context = context;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.ndes_view_adapter_vdogrid,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        try{
            // The path is turned into a file Uri for Glide, and any exception thrown while
            // starting the load is printed so that one bad entry does not stop the bind.
            Glide.with(context).load(Uri.fromFile(new File(videos.get(position).path)))                     .centerCrop()
                    .into(holder.imageView);
        }catch (Exception exception){
            exception.printStackTrace();
        }
        // The click handler reads the videos field when the tap happens, using the position
        // captured at bind time, so the path it sends is whatever sits at that index then.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NDES_VideoViewActivity.class);
                intent.putExtra("vdoUri", videos.get(position).path);
                context.startActivity(intent);
            }
        });
    }


    @Override
    public int getItemCount() {
        return videos.size();
    }

    public void setVideos(List<NDES_Model_Vdo> list) {
        // A new ArrayList is filled instead of keeping the caller's list, so later changes to that
        // list do not reach the adapter; notifyDataSetChanged then rebinds all cells.
        this.videos =new ArrayList<>();
        this.videos.addAll(list);
        notifyDataSetChanged();
    }

    public  class MyViewHolder extends RecyclerView.ViewHolder {
         ImageView imageView;


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            // The ivVdo view is looked up once per holder and reused on every bind.
            imageView = itemView.findViewById(R.id.ivVdo);

        }


    }
}
