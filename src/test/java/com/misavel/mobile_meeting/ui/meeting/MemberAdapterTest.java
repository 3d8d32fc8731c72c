/*
 * Binds one MemberAdapter row twice, first to bob and then to cat, and checks the row's mute
 * button is visible for bob and invisible for cat. Both accounts have trumpet state "3"; only the
 * mic state differs, "3" for bob and "2" for cat.
 */
package com.misavel.mobile_meeting.ui.meeting;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.misavel.mobile_meeting.R;
import com.misavel.mobile_meeting.ui.meeting.entity.Account;
import com.netease.nimlib.protocol.packet.property.PropertyMap;
import com.netease.nimlib.team.TeamMemberImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A member row that is bound again shows its new account's trumpet, not the old one's. */
@RunWith(RobolectricTestRunner.class)
public class MemberAdapterTest {

    /**
     * Builds a team member from a property map with mute 0, valid 1 and join time 0, wraps it in
     * an Account and sets its two states.
     */
    private static Account account(String id, String trumpet, String mic) {
        PropertyMap p = new PropertyMap();
        p.put(TeamMemberImpl.ACCOUNT, id);
        p.put(TeamMemberImpl.MUTE, 0);
        p.put(TeamMemberImpl.VALID, 1);
        p.put(TeamMemberImpl.JOIN_TIME, 0L);
        Account a = new Account(TeamMemberImpl.fromProperty(p));
        a.setState_trumpet(trumpet);
        a.setState_mic(mic);
        return a;
    }

    @Test
    public void reboundRowHidesTheOldTrumpet() {
        MemberAdapter adapter = new MemberAdapter();
        // The row is created once with a bare FrameLayout as parent and reused for the second
        // bind, so stale visibility from the first bind would show.
        MemberAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.setList(List.of(account("bob", "3", "3")));
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.member_item_img_mute).getVisibility());
        adapter.setList(List.of(account("cat", "3", "2")));
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.INVISIBLE, row.itemView.findViewById(R.id.member_item_img_mute).getVisibility());
    }
}
