/*
 * Lists teams by name, using the same address-book row layout as the friend list, and opens
 * RoomInfoActivity for a clicked team. The room name and id are passed as the room_name and
 * room_id extras, which RoomInfoActivity reads in onCreate. The list is replaced as a whole
 * through refreshTeamList.
 */
package com.misavel.mobile_meeting.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.nimlib.sdk.team.model.Team;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.ui.activity.RoomInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class AddrBookTeamAdapter extends RecyclerView.Adapter<AddrBookTeamAdapter.MyViewHolder> {
    private final String TAG = "AddrBookTeamAdapter";
    Context mContext;
    List<Team> teamList;
    public AddrBookTeamAdapter(Context context) {
        this.mContext = context;
        teamList = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return teamList.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).
                inflate(R.layout.item_addr_book,parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        String name = teamList.get(position).getName();
        holder.teamName.setText(name);
        //跳转到房间主页
        holder.teamLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the position matches the current layout even if items
                // shifted after binding.
                int clickedPosition = holder.getLayoutPosition();
                Intent intent = new Intent(mContext, RoomInfoActivity.class);
                Bundle data = new Bundle();
                // These are the two keys RoomInfoActivity reads. The id is also what it uses for
                // its team lookup.
                data.putString("room_name",teamList.get(clickedPosition).getName());
                data.putString("room_id",teamList.get(clickedPosition).getId());
                intent.putExtras(data);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Copies the items into the adapter's own list and redraws all rows.
     */
    public void refreshTeamList(List<Team> data) {
       teamList.clear();
       teamList.addAll(data);
        notifyDataSetChanged();
    }


    /**
     * Reuses the friend row ids, so the team name goes into the friend_name view.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView teamName;
        ConstraintLayout teamLayout;
        public MyViewHolder(View itemView) {
            super(itemView);
            teamLayout = itemView.findViewById(R.id.relativeLayout);
            teamName = itemView.findViewById(R.id.friend_name);
        }
    }
}
