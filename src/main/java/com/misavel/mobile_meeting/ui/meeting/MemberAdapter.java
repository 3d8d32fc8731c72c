/*
 * Feeds the meeting member list. It keeps its own copy of the accounts passed to setList and binds
 * each one to a row showing the nickname, a mic icon and a trumpet icon, whose look follows the
 * account's state strings. Taps on either icon go to an optional OnItemClickListener together with
 * that row's account. The isCalled flag, set through the two-argument setList, forces every
 * nickname into the online color.
 */
package com.misavel.mobile_meeting.ui.meeting;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.ui.meeting.entity.Account;
import com.misavel.mobile_meeting.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.ViewHolder> {

    /**
     * An owned copy. Changes to a caller's list are not seen until setList is called again.
     */
    private List<Account> accountList = new ArrayList<>();
    /**
     * When true, onBindViewHolder draws every nickname in the online color, whatever the mic
     * state.
     */
    private boolean isCalled = false;
    private OnItemClickListener listener;

    public MemberAdapter() {
    }

    /**
     * The one-argument form always clears the isCalled override.
     */
    public void setList(List<Account> list) {
        setList(list, false);
    }

    /**
     * Copies the given list rather than keeping it. A null list gives an empty list.
     */
    public void setList(List<Account> list, boolean isCalled) {
        this.isCalled = isCalled;
        accountList.clear();
        if (list != null)
            accountList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Re-sorts by Account's natural order before redrawing.
     */
    public void update() {
        Collections.sort(accountList);
        notifyDataSetChanged();
    }

    public void removeMember(Account account) {
        accountList.remove(account);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_member, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final Account account = accountList.get(position);
        holder.tv_nick.setText(account.getNick());

        // A recycled row may still show another account's trumpet.
        holder.iv_trumpet.setVisibility(View.INVISIBLE);
        // The trumpet icon appears only when the mic state is "3". Trumpet "2" shows ic_mute_false
        // and trumpet "3" shows ic_mute_true, and any other combination leaves it hidden. Example:
        // trumpet "3" with mic "2" stays hidden.
        switch (account.getState_trumpet()) {
            case "1":
                holder.iv_trumpet.setVisibility(View.INVISIBLE);
                break;
            case "2": //开启小喇叭监听
                if (account.getState_mic().equals("3")) {
                    holder.iv_trumpet.setImageResource(R.drawable.ic_mute_false);
                    holder.iv_trumpet.setVisibility(View.VISIBLE);
                }
                break;
            case "3": //关闭小喇叭监听
                if (account.getState_mic().equals("3")) {
                    holder.iv_trumpet.setImageResource(R.drawable.ic_mute_true);
                    holder.iv_trumpet.setVisibility(View.VISIBLE);
                }
                break;
        }

        // Maps the mic state to a display case. "1" gives 0 (no icon, offline color), "2" gives 1
        // (ic_mic_offline, online color) and "3" gives 2 (ic_mic_online, online color). Any other
        // value gives -1, which changes neither the icon nor the color.
        int micDisplay;
        switch (account.getState_mic()) {
            case "1":
                micDisplay = 0;
                break;
            case "2":
                micDisplay = 1;
                break;
            case "3":
                micDisplay = 2;
                break;
            default:
                micDisplay = -1;
        }
        switch (micDisplay) {
            case 0:
                holder.iv_mic.setVisibility(View.INVISIBLE);
                holder.tv_nick.setTextColor(Utils.getColor(R.color.member_offline));
                break;
            case 1:
                holder.iv_mic.setVisibility(View.VISIBLE);
                holder.iv_mic.setImageResource(R.drawable.ic_mic_offline);
                holder.tv_nick.setTextColor(Utils.getColor(R.color.member_online));
                break;
            case 2:
                holder.iv_mic.setVisibility(View.VISIBLE);
                holder.iv_mic.setImageResource(R.drawable.ic_mic_online);
                holder.tv_nick.setTextColor(Utils.getColor(R.color.member_online));
                break;
        }
        // Each listener captures this row's account, so a click reports the account bound at that
        // time. Without a listener, clicks are ignored.
        holder.iv_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClickMic(account);
            }
        });
        holder.iv_trumpet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClickTrumpet(account);
            }
        });

        // Applied last, so it overrides the color chosen from the mic state.
        if (isCalled) {
            holder.tv_nick.setTextColor(Utils.getColor(R.color.member_online));
        }
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply positions, so they change when rows move.
        return position;
    }

    @Override
    public int getItemCount() {
        return accountList.size();
    }

    public interface OnItemClickListener {
        void onClickMic(Account account);

        void onClickTrumpet(Account account);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_nick;
        private ImageView iv_trumpet;
        private ImageView iv_mic;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_nick = itemView.findViewById(R.id.member_item_tv_name);
            iv_trumpet = itemView.findViewById(R.id.member_item_img_mute);
            iv_mic = itemView.findViewById(R.id.member_item_img_mic);
        }

    }
}
