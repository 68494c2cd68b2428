/*
 * Adapter for the city list that binds SortModel rows to the poi_item layout through a ViewHolder.
 * It implements SectionIndexer by treating a category's first character code as its section.
 * getView asks getSectionForPosition for a row's section and getPositionForSection for that
 * section's first row, and shows the category header only when the two positions match.
 */
package com.norsato.ui.myview.sortlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.norsato.chezhang.R;

import java.util.List;

/**
 * Items must be SortModels sorted so that sort letters sharing a first character are adjacent;
 * otherwise a section's header repeats.
 */
public final class SortAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Raw list whose elements are cast to SortModel on every access; any other element type fails
     * with ClassCastException.
     */
    private List items = null;
    private Context mContext;
    private Animation loadingAnimation;

    public SortAdapter(Context mContext, List items) {
        this.mContext = mContext;
        // The list is stored by reference, so changes to it need notifyDataSetChanged.
        this.items = items;
        // One animation instance is shared by every loading row.
        loadingAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_animation);
    }

    public final int getCount() {
        return this.items.size();
    }

    public final Object getItem(int position) {
        return items.get(position);
    }

    public final long getItemId(int position) {
        // Positions double as ids, so ids are not stable across list changes.
        return position;
    }

    /**
     * convertView is either null or a row this adapter inflated earlier, which is why its tag can
     * be cast to ViewHolder.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        SortModel city = (SortModel) items.get(position);
        if (convertView == null) {
        	viewHolder = new ViewHolder();
            // Inflating with a null parent means the root's layout parameters from the XML are not
            // applied.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.poi_item,null);
            viewHolder.loadingView = (ImageView) convertView.findViewById(R.id.iv_loading);
            viewHolder.newCityView = (ImageView) convertView.findViewById(R.id.iv_newcity);
            viewHolder.catalogView = (TextView) convertView.findViewById(R.id.catalog);
            viewHolder.titleView = (TextView)convertView.findViewById(R.id.title);
            viewHolder.descView = (TextView)convertView.findViewById(R.id.tv_desc);
            // The holder is attached as the tag, so a recycled row skips the findViewById lookups.
            convertView.setTag(viewHolder);
        }else{
        	viewHolder = (ViewHolder) convertView.getTag();
        }
        // A header shows only on the first row whose category starts with this character.
        // Categories "A","A","B" get headers on rows 0 and 2.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
        	viewHolder.catalogView.setVisibility(View.VISIBLE);
        	// The header text is the full category string, not just its first character.
        	viewHolder.catalogView.setText(city.getSortLetters());
        } else {
        	viewHolder.catalogView.setVisibility(View.GONE);
        }
        viewHolder.titleView.setText(city.getName());
        // Visibility and animation are both set on every bind because a recycled row keeps the
        // previous item's state.
        if (city.getLoading()) {
        	viewHolder.loadingView.setVisibility(View.VISIBLE);
        	viewHolder.loadingView.startAnimation(loadingAnimation);
        } else {
        	viewHolder.loadingView.setVisibility(View.GONE);
        	viewHolder.loadingView.clearAnimation();
        }
        // newCityView visibility is reset on every bind for the same recycling reason.
        viewHolder.newCityView.setVisibility(city.isNewCity() ? View.VISIBLE : View.GONE);
        return convertView;
    }
    
    /**
     * Caches one inflated row's child views; there is one instance per row view.
     */
    static final class ViewHolder {
    	TextView catalogView;
    	TextView titleView;
    	TextView descView;
    	ImageView loadingView;
    	ImageView newCityView;
    }

    /**
     * Returns the first char's code, so "B" gives 66. An empty category throws
     * StringIndexOutOfBoundsException.
     */
    public final int getSectionForPosition(int position) {
        return ((SortModel) items.get(position)).getSortLetters().charAt(0);
    }

    public final Object[] getSections() {
        return null;
    }

    /**
     * Linear scan that returns -1 when no category matches. getView calls it for every row, so
     * binding costs O(n) per row.
     */
    public final int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {
            String category = ((SortModel) items.get(i)).getSortLetters();
            // Comparison is on the upper-cased first character; for section 65 the index of the
            // first row whose category starts with "A" is returned.
            char firstChar = category.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }
}
