/*
 * Base pager adapter where subclasses only supply getView; instantiateItem adds that view to the
 * ViewPager and returns the view itself as the page key, which is why isViewFromObject compares by
 * identity and destroyItem removes that same object.
 */
package com.solvilio.mxkeyboard.util;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewPagerAdapter extends PagerAdapter {

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager pager = (ViewPager)container;

        View view = getView(position, pager);

        pager.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    	((ViewPager)container).removeView((View)object);
    }
    
	public abstract View getView(int position, ViewPager pager);
}
