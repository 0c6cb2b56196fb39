/*
 * Shows the profile screen as five swipeable tabs under a custom action bar. onCreate sets the
 * layout and runs declare and actionbar. It then gives the ViewPager a SampleFragmentPagerAdapter
 * that supplies one fragment per tab, and binds the SlidingTabLayout to that pager so tab taps and
 * swipes stay in step. ImageDisplayListener keeps one process-wide list of image URIs so each
 * image fades in only the first time it is shown.
 */
package ir.nornelor.goblin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Profiles extends DrawerActivity{

	SharedPreferences settings;
	ListView lv;
	
    View headerView;
    String url;
    DisplayImageOptions options;
    private ImageLoadingListener imageListener;
    
    myAdapter adapter;
    
    /**
     * ImageLoader.getInstance() returns the library's shared singleton, so this field uses the
     * same loader and caches as any other caller of getInstance.
     */
    ImageLoader imageLoader=ImageLoader.getInstance();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		
		setContentView(R.layout.profile);
		
		declare();
		actionbar();
		
	    ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter has to be set first: ViewPager ignores setCurrentItem while it has no
		// adapter, and the tab strip is built from this pager afterwards.
		viewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager(), Profiles.this));
		// Opens on the last tab, position 4, which getItem maps to Fragment_Others; the index must stay
		// below PAGE_COUNT.
		viewPager.setCurrentItem(4);
		// On tablets the pager is narrowed to a fixed 700, which LayoutParams reads as raw pixels
		// rather than dp; requestLayout makes the new width apply on the next layout pass.
		if (getResources().getBoolean (R.bool.isTablet))
        {
					
			LayoutParams params=viewPager.getLayoutParams();	
			params.width=700;
					
			viewPager.requestLayout(); 	
		}
	    // Give the tab strip the ViewPager
	    SlidingTabLayout tabsStrip = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
	    tabsStrip.setDistributeEvenly(true);
	    // Attach the view pager to the tab strip
	    tabsStrip.setViewPager(viewPager);
	    // Set the color for the tab indicator
	     tabsStrip.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
	          @Override 
	          public int getIndicatorColor(int position) {
	            return Color.RED;
	          }
	        });
		
		
		
		
		
	}
	
	
	
	
	
	
	/**
	 * Must run after setContentView or findViewById returns null. The "settings" file opened here
	 * in private mode is the same one Register2 writes login data to.
	 */
	private void declare() {
		lv=(ListView)findViewById(R.id.listView1);
		
		settings=getSharedPreferences("settings", MODE_PRIVATE);
		
	}
	
	
	/**
	 * Static nested class, so it holds no reference to the activity. displayedImages is static as
	 * well, so the record of faded-in URIs outlives any single Profiles instance and lasts for the
	 * process. Collections.synchronizedList locks the list for each single call.
	 */
	private static class ImageDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap means nothing was loaded, so no animation runs. Example: the first
            // completed load of a URI fades in over 500 ms and records the URI; a later load of
            // the same URI shows at once without fading.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    
    
/**
 * Replaces the default action bar with the inflated actionbar layout. The drawer icon and the logo
 * both call open(), the imgding icon calls F.ding with this activity, and the title is set in the
 * activity's typeface.
 */
private void actionbar() {
		
		ActionBar actionBar=getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mCustomView = mInflater.inflate(R.layout.actionbar, null);
		
		ImageView nDrawer= (ImageView) mCustomView.findViewById(R.id.imageView4);
		nDrawer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				open();
				
			}
		});
		
		ImageView imglogo=(ImageView) mCustomView.findViewById(R.id.imglogo);
		imglogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				open();
			}
		});
		
		ImageView imgding=(ImageView) mCustomView.findViewById(R.id.imgding);
        imgding.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

                F.ding(Profiles.this);
				
			}
		});
		
		TextView tvtitle=(TextView) mCustomView.findViewById(R.id.textVieww1);
		tvtitle.setVisibility(View.VISIBLE);
		tvtitle.setTypeface(typeface);
		tvtitle.setText(Z_Farsi.Convert("پروفایل"));
		
		// The custom view shows only once display-show-custom is enabled; the default title, logo
		// and home icon are turned off so only the inflated layout fills the bar.
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);		

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(null);
		
	}
	


/**
 * Inner class, so each instance holds the enclosing Profiles. FragmentPagerAdapter calls getItem
 * only when the FragmentManager does not already hold that page's fragment, so each position's
 * fragment is created once and then reused.
 */
class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must equal tabTitles' length and the positions getItem handles; a larger count would make
     * getPageTitle throw ArrayIndexOutOfBoundsException.
     */
    final int PAGE_COUNT = 5;
    private String tabTitles[] = new String[] {"اطلاع رسان رادار", "پروفایل",
    		   "ویرایش حساب کاربری", "ویرایش آگهی ها",
    		   "کیف پول من"};
    private Context context;

    public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Depending on which position is passed (passed based on which tab is clicked)
        // You should create and return the proper fragment
    	Fragment fragment=null;
        // Position to fragment: 0 Requests, 1 EditUserName, 2 EditProfile, 3 Myads, 4 Fragment_Others (the wallet).
        if(position==0) {
            fragment = new Requests();
        }
        if(position==4){
            fragment=new Fragment_Others();
        }
        if(position==2){
            fragment=new EditProfile();
        }
        if(position==3){
            fragment=new Myads();
        }
        if(position==1){
            fragment=new EditUserName();
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        return tabTitles[position];
    }

}

}
