/*
 * Shows the first-run welcome slideshow. Nine slide drawables, nine title drawables paired with
 * them by index and the welcome string array go to AdsAdapter inside a ViewPager, and a
 * CirclePageIndicator is bound to that pager. The activity finishes in onStop, so leaving it
 * removes it from the back stack.
 */
package ir.nornelor.goblin;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Timer;

public class Welcome extends ActionBarActivity {

    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener imageListener;
    ViewPager viewPager;
    Integer[] img, title;
    AdsAdapter adapter;
    String[] onvan;
    CirclePageIndicator mIndicator;
    int page = 5;
    int[] pos;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // The action bar is hidden so the slides can use the whole screen.
        getSupportActionBar().hide();
        slideshow();
    }

    private void slideshow() {
        img = new Integer[]{R.drawable.wh, R.drawable.w2, R.drawable.w55, R.drawable.w6, R.drawable.w5,
                R.drawable.w7, R.drawable.w3, R.drawable.w1, R.drawable.w0

        };
        title = new Integer[]{R.drawable.s8, R.drawable.s6, R.drawable.s5, R.drawable.s7, R.drawable.s4,
                R.drawable.s3, R.drawable.s2, R.drawable.s1, R.drawable.s0
        };

        onvan = getResources().getStringArray(R.array.welcome);

        viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new AdsAdapter(Welcome.this, img, onvan, title);
        viewPager.setAdapter(adapter);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(viewPager);
        // Moving the indicator also moves the pager it is bound to, so the slideshow opens on the
        // adapter's last page rather than the first.
        mIndicator.setCurrentItem(adapter.getCount() - 1);
    }

    @Override
    protected void onStop() {

        super.onStop();

        finish();
    }

}
