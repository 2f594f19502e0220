package com.pelteza.lolchat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.pelteza.lolchat.model.TCFirebaseChatRoom;
import com.pelteza.lolchat.pages.HomeChatFragment;
import com.pelteza.lolchat.pages.HomeContactsFragment;
import com.pelteza.lolchat.pages.HomeFeedsFragment;
import com.pelteza.lolchat.pages.HomeProfileFragment;
import com.pelteza.lolchat.pages.HomeStreamsFragment;
import com.pelteza.lolchat.service.FirebaseChatService;
import com.pelteza.lolchat.util.DumpContinuation;
import com.pelteza.lolchat.util.LiveActivityContinuation;

import java.util.HashMap;

import bolts.Task;

/**
 * Launcher. A signed-out user or an unfinished profile is sent on by RegiserUtil; otherwise the
 * five home tabs are shown in a pager under a tab strip.
 */
public class HomeActivity extends BaseActivity {
    private static final int REQ_NEW_GROUP_CHAT = 1;
    private static final int[] TAB_TITLES = {R.string.tab_chats, R.string.tab_contacts, R.string.tab_feeds, R.string.tab_streams, R.string.tab_profile};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RegiserUtil.showRegisterScreenIfRequired(this)) {
            return;
        }
        setContentView(R.layout.activity_home);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Every tab stays alive, so each keeps its listeners and state while another one is shown.
        pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new HomeChatFragment();
                    case 1: return new HomeContactsFragment();
                    case 2: return new HomeFeedsFragment();
                    case 3: return new HomeStreamsFragment();
                    default: return new HomeProfileFragment();
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(pager);
    }

    public void startCreatingGroupChat() {
        startActivityForResult(SelectContactsActivity.buildIntent(this, SelectContactsActivity.class,
                new SelectContactsActivity.Data(true, new HashMap<String, String>())), REQ_NEW_GROUP_CHAT);
    }

    /**
     * The picked members get a group room with the current user as admin, and its conversation opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_NEW_GROUP_CHAT && resultCode == RESULT_OK) {
            SelectContactsActivity.Data picked = SelectContactsActivity.extractResult(data);
            FirebaseChatService.INSTANCE.createGroupChatRoom(picked.members)
                    .onSuccess(new LiveActivityContinuation<TCFirebaseChatRoom, Void>(this) {
                        @Override
                        protected Void okThen(Task<TCFirebaseChatRoom> task) throws Exception {
                            startActivity(ConversationDetailActivity.buildIntent(HomeActivity.this, task.getResult()));
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR)
                    .continueWith(new DumpContinuation<Void>("createGroupChat"));
        }
    }
}
