/*
 * Keeps a scrollable strip of clickable titles in step with a ViewPager. setViewPager builds one
 * TextView per adapter page and listens for page changes. The shared field selected holds the
 * current page, and the strip's dispatchDraw paints a 6-pixel bar under that child in the
 * colorizer's colour. Set distributeEvenly before setViewPager, because the flag is only read
 * while the titles are built.
 */
package ir.nornelor.goblin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A strip of tab titles for a ViewPager; the selected tab is underlined in the colorizer's colour. */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	private final LinearLayout strip;
	private final Paint paint = new Paint();
	private boolean distributeEvenly;
	private TabColorizer colorizer;
	private int selected;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		// The strip is subclassed so the bar is painted after its children, on top of them. No bar
		// is drawn while there is no colorizer or selected has no child.
		strip = new LinearLayout(context) {
			@Override
			protected void dispatchDraw(Canvas canvas) {
				super.dispatchDraw(canvas);
				View tab = getChildAt(selected);
				if (tab != null && colorizer != null) {
					paint.setColor(colorizer.getIndicatorColor(selected));
					canvas.drawRect(tab.getLeft(), getHeight() - 6, tab.getRight(), getHeight(), paint);
				}
			}
		};
		addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		this.colorizer = colorizer;
		strip.invalidate();
	}

	public void setViewPager(final ViewPager pager) {
		strip.removeAllViews();
		// The pager must already have its adapter. The padding below is 24 raw pixels, not dp.
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(24, 24, 24, 24);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			strip.addView(tab, distributeEvenly ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		selected = pager.getCurrentItem();
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selected = position;
				strip.invalidate();
				View tab = strip.getChildAt(position);
				// Centres the chosen title: a 100 px tab at left 400 in a 300 px wide view scrolls
				// to 400 - (300 - 100) / 2 = 300.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		});
	}
}
