/*
 * Supplies ViewPager pages that each show one remote image named in img, loaded through the shared
 * Universal Image Loader instance. Names containing "s" resolve under the pictures path and all
 * others under the folder given at construction. Tapping a page opens a full-screen dialog with a
 * TouchImageView that loads the same URL. One static listener fades in each URI the first time it
 * finishes loading, and it remembers every URI across all adapters.
 */
package ir.nornelor.goblin;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    Context context;
    /**
     * A process-wide singleton, so the same loader and cache serve every adapter and the Welcome
     * screen.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    LayoutInflater inflater;
    DisplayImageOptions options;
    String[] img;
    private ImageLoadingListener imageListener;
String folder;
/**
 * When false, pages show their image unscaled with CENTER.
 */
Boolean scales=false;
    public ViewPagerAdapter(Context context, String[] img,String from,boolean scale) {
        this.context = context;

        this.img = img;

        // init is called again on the shared singleton each time an adapter is constructed, always
        // with the default configuration.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // empty2 stands in while loading, on failure and for an empty URI, and loaded images are
        // cached both in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.empty2)
                .showStubImage(R.drawable.empty2)
                .showImageForEmptyUri(R.drawable.empty2).cacheInMemory()
                .cacheOnDisc().build();
        imageListener = new ImageDisplayListener();
        folder=from;
        scales=scale;
    }

    @Override
    public int getCount() {
        // One page per image name; img must not be null.
        return img.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page root in viewpager_item must be a RelativeLayout, since this cast and the one in
        // destroyItem would otherwise throw.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.viewpager_item, container,
                false);

        ImageView imgflag = (ImageView) itemView.findViewById(R.id.flag);
		if(!scales){
       imgflag.setScaleType(ImageView.ScaleType.CENTER);
		}
        // names containing "s" live in the pictures folder, others under the folder named by from
        if (img[position].contains("s")) {
            // Every "s" is stripped, not only a leading one. So "s42.jpg" loads pictures/42.jpg,
            // while "42.jpg" with folder "ads" loads ads/42.jpg.
            imageLoader.displayImage("http://service.example/pictures/"
                            + img[position].replace("s", ""), imgflag, options,
                    imageListener);
        } else {
            // For example, folder "ads" and name "42.jpg" give service.example/ads/42.jpg.
            imageLoader.displayImage("http://service.example/" + folder+"/" + img[position], imgflag,
                    options, imageListener);
        }

        imgflag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Dialog dialog = new Dialog(context,R.style.DialogStyler);
                dialog.setContentView(R.layout.bigimg);
                // The title text goes through Z_Farsi.Convert before it is set.
                dialog.setTitle(Z_Farsi.Convert("\u00cc\u00d3\u00ca\u00cc\u00e6"));
                TouchImageView imgbnig = (TouchImageView) dialog
                        .findViewById(R.id.imageView1);
                if (img[position].contains("s")) {
                    imageLoader.displayImage(
                            "http://service.example/pictures/"
                                    + img[position].replace("s", ""), imgbnig,
                            options, imageListener);
                } else {
                    imageLoader.displayImage(
                            "http://service.example/" + folder+"/" + img[position], imgbnig, options,
                            imageListener);
                }
                dialog.show();
                // Both branches make the dialog window fill the screen, either through setLayout
                // on large and xlarge screens or by copying its attributes and then setting them.
                if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                        Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                        ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                                Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                } else {
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    dialog.getWindow().setAttributes(lp);
                }
            }
        });

        ((ViewPager) container).addView(itemView);

        // The inflated view is both the page and its key object, which is why isViewFromObject
        // compares the view with object directly.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);

    }

    private static class ImageDisplayListener extends
            SimpleImageLoadingListener {

        /**
         * It is static and synchronized, so all adapters share it and every thread sees the same
         * list. Entries are only ever added, so it grows with each distinct URI, and contains
         * scans the whole list.
         */
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view,
                                      Bitmap loadedImage) {

            if (loadedImage != null) {

                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {

                    // A 500 ms fade runs only on the first completed load of a URI; later loads of
                    // that URI, including the enlarged dialog, appear at once.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

}
