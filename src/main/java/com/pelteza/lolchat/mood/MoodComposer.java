/*
 * Composite view that shows the stock emoji groups as swipeable pages under a tab strip and passes
 * a picked emoji on to one outer listener. The constructors inflate nothing, so init must be
 * called with a fragment manager before the view is used. Each page is a MoodGroupFragment built
 * for the group name at its position. The composer registers itself as the listener of each page
 * it creates or restores and relays selections to whatever listener was set on it.
 */
package com.pelteza.lolchat.mood;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.pelteza.lolchat.ChatApp;
import com.pelteza.lolchat.R;
import com.pelteza.lolchat.model.StockEmojiManager;
import com.pelteza.lolchat.util.MyViewPager;

public class MoodComposer extends FrameLayout implements IMoodSelectedListener{
    private MyViewPager pager;
    private PagerSlidingTabStrip pageIndicator;
    private IMoodSelectedListener onMoodSelectedListener;

    public MoodComposer(Context context) {
        super(context);
    }

    public MoodComposer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoodComposer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the layout into this view, finds the pager and tab strip, and attaches an adapter
     * whose page count and page groups come from the emoji manager's group name list each time
     * they are asked for.
     */
    public void init(FragmentManager fragmentManager) {
        LayoutInflater layoutInflater = LayoutInflater.from( getContext());
        layoutInflater.inflate(R.layout.widget_mood_composer, this);
        pager = (MyViewPager)findViewById(R.id.pager);
        pageIndicator = (PagerSlidingTabStrip)findViewById(R.id.pageIndicator);
        pager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
            // The position indexes the manager's group name list, so page order follows that
            // list's order.
            public Fragment getItem(int position) {
                String groupName = ChatApp.getInstance().getStockEmojiManager().getGroupNames().get(position);
                MoodGroupFragment fragment = MoodGroupFragment.newInstance(groupName);
                fragment.setOnMoodSelectedListener(MoodComposer.this);
                return fragment;
            }
            // A page the fragment manager restored (after recreation) skips getItem, so it is
            // given the listener here as well.
            public Object instantiateItem(ViewGroup container, int position) {
                MoodGroupFragment fragment = (MoodGroupFragment) super.instantiateItem(container, position);
                fragment.setOnMoodSelectedListener(MoodComposer.this);
                return fragment;
            }
            // The page count is read from the manager on each call, so it matches the group list
            // at that moment.
            public int getCount() {
                return ChatApp.getInstance().getStockEmojiManager().getGroupNames().size();
            }
            // Every tab gets an empty title, so the strip shows no text labels.
            public CharSequence getPageTitle(int position)  {
                return "";
            }
        });
        // The strip reads the pager's adapter when it is bound, so the adapter is set first.
        pageIndicator.setViewPager(pager);
    }

    @Override
    public void onMoodSelected(StockEmojiManager.EmojiItem emojiItem) {
        if (onMoodSelectedListener != null) {
            onMoodSelectedListener.onMoodSelected(emojiItem);
        }
    }

    public void setOnMoodSelectedListener(IMoodSelectedListener onMoodSelectedListener) {
        this.onMoodSelectedListener = onMoodSelectedListener;
    }
}
