/*
 * Hosts a three-page ViewPager (Description, Map View, Attractions) together with a
 * ViewPagerIndicator that shows page titles and previous and next arrows. onCreateView inflates
 * the layout, and onActivityCreated, which runs afterwards, finds the pager and indicator in that
 * view and wires them to a WalkPagerAdapter backed by the mWalkPagesFrags table. The indicator
 * listens for page changes to track the current position, and its arrow clicks move the pager one
 * page, clamped at both ends.
 */
package com.bratavio.tourguidelib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WalkPagesFragment extends Fragment {
	private Context 				mContext;
	
	/**
	 * Key/value pair meant to be handed to a page; every entry in mWalkPagesFrags passes null
	 * instead.
	 */
	public class FragExtra 
	{
   	    private String key;
        private Object value;    	    
        FragExtra(String key, Object value) {
		    this.key = key;
	    	this.value = value;
	    }    	    
	}
	
	public class WalkPagesFrag
	{
		private String   name;
		private Fragment frag;
		private FragExtra[] extras;
		
		WalkPagesFrag( String name, Fragment frag, FragExtra[] extras ) {
			this.name = name;
			this.frag = frag;
			this.extras = extras;
		}	
	}

	/**
	 * Page table read by the adapter: array order is page order and its length is the page count.
	 * The fragments are created once, when this fragment is constructed, so getItem returns the
	 * same instance for a position each time it is asked.
	 */
	private WalkPagesFrag mWalkPagesFrags[] = {
		new WalkPagesFrag("Description", 
				          WalkDetailsFragment.newInstance(), null),			
		new WalkPagesFrag("Map View", 
				          GNMapFragment.newInstance(), null),
		new WalkPagesFrag("Attractions", 
						  ContentsFragment.newInstance(), null)
	};

	private View 					mPView;	
	
	private WalkPagerAdapter mWalkPagerAdapter;
	private ViewPagerIndicator mWalkPageIndicator;
	private ViewPager mWalkPager;
	
	//  Constant number of views 
	private static int NUM_AWESOME_VIEWS = 20;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPView =  inflater.inflate(R.layout.walkpages_fragment, container, false);
        return mPView;
    }
	
    /**
     * Sets up the pager and its page indicator once the hosting activity
     * has been created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
		mContext = getActivity();

        
        // Built on the activity's support fragment manager, so the page fragments are added to the
        // activity rather than nested in this fragment.
        mWalkPagerAdapter = new WalkPagerAdapter(getActivity().getSupportFragmentManager());
                
        mWalkPager = (ViewPager) mPView.findViewById(R.id.walkpager);
        mWalkPager.setAdapter(mWalkPagerAdapter);

        mWalkPageIndicator = (ViewPagerIndicator) mPView.findViewById(R.id.indicator);

        // The indicator is registered as the pager's page-change listener, which keeps its current
        // position in step with swipes; the arrow handlers below read that position.
        mWalkPager.setOnPageChangeListener(mWalkPageIndicator);

        mWalkPageIndicator.init(0 /*startPosition*/, mWalkPagerAdapter.getCount(), mWalkPagerAdapter);
        
        Resources res = getResources(); 

        Drawable previousDrawable = res.getDrawable(R.drawable.indicator_prev_arrow);
        Drawable nextDrawable = res.getDrawable(R.drawable.indicator_next_arrow);
        int[] highlightColor = new int[3];
        mWalkPageIndicator.setFocusedTextColor(highlightColor);        
        mWalkPageIndicator.setArrows(previousDrawable, nextDrawable);

        mWalkPageIndicator.setOnClickListener(new OnIndicatorClickListener());
        
        //    Present help message about swiping between pages
        HelpInfo.simpleDialogMessage(mContext,
        		"You can drag pages left-right to swap between them.");        
    }
    
	class OnIndicatorClickListener implements ViewPagerIndicator.OnClickListener {

        @Override
        public void onCurrentClicked(View v) {
        }

        @Override
        public void onNextClicked(View v) {
            // Clamps at the last page: with 3 pages and position 2, min(2, 3) leaves the pager on
            // page 2.
            mWalkPager.setCurrentItem(Math.min(mWalkPagerAdapter.getCount() - 1, 
            		                        mWalkPageIndicator.getCurrentPosition() + 1));
        }

        @Override
        public void onPreviousClicked(View v) {
            // At position 0, max(0, -1) keeps the pager on the first page.
            mWalkPager.setCurrentItem(Math.max(0, mWalkPageIndicator.getCurrentPosition() - 1));
        }
    }        

    
    /**
     * Adapter for the pages.
     */
    public class WalkPagerAdapter extends FragmentPagerAdapter  implements ViewPagerIndicator.PageInfoProvider {
        public WalkPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
        	return mWalkPagesFrags.length;
        }

        @Override
        public Fragment getItem(int pos) {
        	return mWalkPagesFrags[pos].frag;
        }

		@Override
		public String getTitle(int pos){
			return mWalkPagesFrags[pos].name;
		}
    }	
}
