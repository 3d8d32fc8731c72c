/*
 * Lists friends in rows. Each row first shows the friend's account and then replaces it with the
 * user's display name, which is fetched asynchronously. If the name is empty, the account stays.
 * Clicking a row opens FriendInfoActivity with that friend's account. The adapter owns its list
 * and replaces it as a whole through refreshFriendList.
 */
package com.misavel.mobile_meeting.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.nim.action.FriendAction;
import com.misavel.mobile_meeting.nim.callback.Callback;
import com.misavel.mobile_meeting.ui.activity.FriendInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class AddrBookFriendAdapter extends  RecyclerView.Adapter<AddrBookFriendAdapter.MyViewHolder>{
    private final String TAG = "AddrBookFriendAdapter";
    Context mContext;
    List<Friend> friendList;
    public AddrBookFriendAdapter(Context context) {
        this.mContext = context;
        friendList = new ArrayList<>();
    }

    /**
     * Copies the given items into the adapter's own list instead of keeping the caller's list,
     * then redraws every row.
     */
    public void refreshFriendList(List<Friend> data) {
        friendList.clear();
        friendList.addAll(data);
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return friendList.size();
    }

    @NonNull
    @Override
    public AddrBookFriendAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.item_addr_book,parent,false);
        return new AddrBookFriendAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AddrBookFriendAdapter.MyViewHolder holder, int position) {

        String account = friendList.get(position).getAccount();
        TextView textView = holder.friendName;
        // The account shows until its name arrives; a late answer for a recycled row is dropped.
        textView.setText(account);
        textView.setTag(account);

        //获取用户信息，可根据需求改成自己的uinfo
        FriendAction.getInstance().getUserInfo(account, new Callback<NimUserInfo>() {
            @Override
            public void onSuccess(NimUserInfo userInfo) {
                // Example: a row bound to account a is recycled for account b before a's info
                // arrives. The tag now reads b, so a's name is not written into b's row.
                if (!account.equals(textView.getTag())) {
                    return;
                }
                // TextUtils.isEmpty also covers a null name, so a missing or empty name falls back
                // to the account and the row is never blank.
                if(TextUtils.isEmpty(userInfo.getName()) || userInfo.getName().length() == 0){
                    holder.friendName.setText(account);
                    textView.setText(account);
                }else {
                    holder.friendName.setText(userInfo.getName());
                    textView.setText(userInfo.getName());
                }
            }

            // On failure or exception the account set at bind time stays shown.
            @Override
            public void onFailed(int code) {

            }

            @Override
            public void onException(Throwable exception) {

            }
        });

        holder.mFriendItemLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The position is read when the row is clicked, so it reflects the row's current
                // layout position rather than the one it had at bind time.
                int clickedPosition = holder.getLayoutPosition();
                Intent intent = new Intent();
                intent.setClass(mContext, FriendInfoActivity.class);
                Bundle data = new Bundle();
                // FriendInfoActivity receives the account under the key friend_account.
                data.putString("friend_account",friendList.get(clickedPosition).getAccount());
                intent.putExtras(data);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Holds the row's name label and its clickable container from item_addr_book.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{

        TextView friendName;
        ConstraintLayout mFriendItemLayout;

        public MyViewHolder(View itemView) {
            super(itemView);
            mFriendItemLayout = itemView.findViewById(R.id.relativeLayout);
            friendName = itemView.findViewById(R.id.friend_name);
        }
    }
}
