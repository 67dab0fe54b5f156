/*
 * Hosts a swipeable pager of the memories gallery and favourites pages, with a titled indicator
 * above it. The constructor builds the page list, which the adapter reads on every call, and
 * onActivityCreated may trim it before the adapter is attached. onCreateView must run first,
 * because onActivityCreated finds the pager and indicator in the view it keeps. The indicator,
 * arrow clicks and page callback are wired only when at least two pages remain; the callback
 * toggles menu icons in the host activity's layout.
 */
package com.bratavio.tourguidelib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;

public class MyGlenNevisFragment extends Fragment {
	private static int NUM_AWESOME_VIEWS = 20;
	private CustomViewPager mPager;
	private PagerAdapter mPagerAdapter;
	private ViewPagerIndicator mPageIndicator;
	/**
	 * The adapter reads count, fragments and titles straight from this list, so removing an entry
	 * shifts every later position down by one.
	 */
	private ArrayList<MGNPagesFrag> mWalkPagesFrags;
	private Context mContext;
	private View mPView;
	
	
	
	/**
	 * Each fragment instance creates its own page fragments; no page passes extras.
	 */
	public MyGlenNevisFragment(){
		mWalkPagesFrags = new ArrayList<MGNPagesFrag>(Arrays.asList(
				new MGNPagesFrag("Nevis Memories", GNGalleryFragment.newInstance("NEVIS_MEMORIES"), null)
				,new MGNPagesFrag("Favourites", ContentsFragment.newInstance(), null)
				));
	}
	
	
	 @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         // attachToRoot is false because the container attaches the view itself; the view is kept
         // for the lookups in onActivityCreated.
         mPView = inflater.inflate(R.layout.myglennevis_fragment, container, false);
         return mPView;
     }

     @Override
     public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mContext = this.getActivity();
        
        // Without a camera, the memories page at index 0 is dropped, leaving only Favourites. A
        // later run, after the view is recreated, finds it already gone.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && mWalkPagesFrags.size() > 1){
        	mWalkPagesFrags.remove(0);  	
        }
        
        // The adapter uses the activity's support fragment manager, so the page fragments are
        // registered with the activity rather than with this fragment.
        mPagerAdapter = new PagerAdapter(getActivity().getSupportFragmentManager());
        mPager = (CustomViewPager) mPView.findViewById(R.id.mgnpager);
        mPager.setAdapter(mPagerAdapter);
        mPager.setChildId(R.id.mgnpager);
        // This asks the pager's parents not to intercept its touch events, so horizontal drags
        // reach the pager.
        mPager.requestDisallowInterceptTouchEvent(true);
        mPageIndicator = (ViewPagerIndicator) mPView.findViewById(R.id.indicator);
        
        RelativeLayout pagepointer = (RelativeLayout) mPView.findViewById(R.id.pagepointer);
        
        // With one page left (no camera), the indicator is hidden and no listener, arrows or help
        // message are set up.
        if (mWalkPagesFrags.size() < 2) {
            // hide the indicator
            mPageIndicator.setVisibility(View.GONE);
            pagepointer.setVisibility(View.GONE);
        } else {
            mPager.setOnPageChangeListener(mPageIndicator);
            // The indicator starts at position 0 with the adapter's count, which is 2 on this
            // path.
            mPageIndicator.init(0, mPagerAdapter.getCount(), mPagerAdapter);
            Resources res = getResources();
            Drawable prev = res.getDrawable(R.drawable.indicator_prev_arrow);
            Drawable next = res.getDrawable(R.drawable.indicator_next_arrow);
            mPageIndicator.setFocusedTextColor(new int[3]);
            mPageIndicator.setArrows(prev, next);
            mPageIndicator.setOnClickListener(new OnIndicatorClickListener());
            mPageIndicator.setPageChangeCallback(new PageChanged());
            HelpInfo.simpleDialogMessage(mContext, "You can drag pages left-right to swap between them.");
        }
        
     }
	
	
	/**
	 * Registered only when both pages exist, so index 0 is always the memories gallery here.
	 */
	public class PageChanged implements ViewPagerIndicator.PageChangeCallback {
		
		public void pageChanged(int i) {
			ImageView moreIconDiv = (ImageView) getActivity().findViewById(R.id.mgnmoreicondiv);
			ImageView moreMenu = (ImageView) getActivity().findViewById(R.id.mgnmoremenu);		
			if (i == 0){
				moreIconDiv.setVisibility(View.VISIBLE);
				moreMenu.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the icons' space in the layout, so the bar does not shift when
				// paging.
				moreIconDiv.setVisibility(View.INVISIBLE);
				moreMenu.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	

/**
 * Key/value pair a page entry may carry; every current entry passes null.
 */
public class FragExtra {
private String key;
private Object value;

FragExtra(String key, Object value) {
	this.key = key;
	this.value = value;
}
}	





 /**
  * One pager entry: its indicator title, the fragment shown and optional extras.
  */
 public class MGNPagesFrag {
	private String name;
	private Fragment frag;
	private FragExtra[] extras;
	
	MGNPagesFrag(String name, Fragment frag, FragExtra[] extras) {
		this.name = name;
		this.frag = frag;
		this.extras = extras;
	}
		
}
 
 
 
 
 	//Define the PagerAdapter 
 	public class PagerAdapter extends FragmentPagerAdapter implements ViewPagerIndicator.PageInfoProvider  {
 		public PagerAdapter(FragmentManager fm) {
 			super(fm);
 		}
         
         @Override
         public int getCount() {
             // Count follows the list: 2 with a camera, 1 without.
             return mWalkPagesFrags.size();
         }
         
         @Override
         public Fragment getItem(int position) {

             // Hands back the instance stored in the list rather than creating a new fragment.
             return mWalkPagesFrags.get(position).frag;
         }

         @Override
         public String getTitle(int pos) {
        	 return mWalkPagesFrags.get(pos).name;
         }

     }



	//define the PageIndicator Listener
	class OnIndicatorClickListener implements ViewPagerIndicator.OnClickListener {
	
		public void onCurrentClicked(View v) {
		}
		
		
		public void onNextClicked(View v) {
			// Clamps at the last page: with count 2 and current 1, min(1, 2) keeps the pager on
			// page 1.
			mPager.setCurrentItem(Math.min(mPagerAdapter.getCount() - 1,
					mPageIndicator.getCurrentPosition() + 1));
		}
		
		
		public void onPreviousClicked(View v) {
			// Clamps at the first page, so Previous on page 0 stays at 0.
			mPager.setCurrentItem(Math.max(0, mPageIndicator.getCurrentPosition() - 1));
		}
	}


 
 
}
