/*
 * Shows one news item whose id and image name arrive as intent extras. The image is requested
 * through the process-wide Universal Image Loader singleton. An AsyncTask downloads the item's
 * text over HTTP and renders it in a WebView as right-to-left HTML. onCreate calls declare first,
 * because declare sets up the loader, display options, listener and WebView that the later steps
 * use. A modal progress dialog covers the download; it is held in an activity field so onStop can
 * dismiss it. The action bar is replaced by a custom view whose buttons open the drawer, toggle a
 * search box or start NewAdd2.
 */
package ir.nornelor.goblin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class News extends DrawerActivity {

	Bundle bl;
	private ImageLoadingListener imageListener;
	DisplayImageOptions options;
	ProgressDialog pDialog;
	String forWhat = "";
	Boolean goterror = false;
	WebView tvtozihat;
	Typeface typeface;
	String id = "";
	String imgUrl = "";
	/**
	 * Process-wide singleton; declare() initialises it with a default configuration before
	 * onCreate asks it to display anything.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsrow);
		// Must run before the extras block, because it assigns options and imageListener, which
		// displayImage below reads.
		declare();
		typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
		bl = getIntent().getExtras();
		// Without extras, id stays empty and no image is requested, but the download below still
		// starts, with an empty id in the query.
		if (bl != null) {
			id = bl.getString("id");
			imgUrl = bl.getString("img");
			final ImageView img=(ImageView)findViewById(R.id.img); 

			// On layouts flagged as tablet, the image is switched to wrap-content in both
			// directions, replacing the sizing from the layout XML.
			if(getResources().getBoolean(R.bool.isTablet)) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				img.setLayoutParams(params);
			}

			// imgUrl is appended unencoded to the pictures path; a missing "img" extra yields
			// null, which string concatenation turns into the text "null".
			imageLoader.displayImage("http://app.example/NewsPictures/"+imgUrl,img, options, imageListener);
		}

		// Runs alongside the image request; the task reads id, so the extras must be read before
		// this call.
		new Async().execute();
		actionbar();
	}

	/**
	 * Inflates the shared action bar layout and wires its buttons. The search EditText lives
	 * inside this custom view, so handlers find it through mCustomView, not through the activity
	 * layout.
	 */
	private void actionbar() {

		final ActionBar actionBar = getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mCustomView = mInflater.inflate(R.layout.actionbar, null);
		ImageView nDrawer=(ImageView)mCustomView.findViewById(R.id.imageView4);   
		nDrawer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				DrawerActivity.open();
			}
		});

		ImageView imglogo=(ImageView)mCustomView.findViewById(R.id.imglogo);   
		imglogo.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				DrawerActivity.open();
			}
		});

		ImageView imgding=(ImageView)mCustomView.findViewById(R.id.imgding);   
		imgding.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				F.ding(News.this);
			}
		});

		TextView tvtitle=(TextView)mCustomView.findViewById(R.id.textVieww1);
		tvtitle.setVisibility(View.VISIBLE); 
		tvtitle.setTypeface(typeface);
			tvtitle.setText(Z_Farsi.Convert("اخبار"));



		ImageView newimg=(ImageView)mCustomView.findViewById(R.id.imgsearch);   
		newimg.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(News.this, NewAdd2.class));
			}
		});

		ImageView imgsearch=(ImageView)mCustomView.findViewById(R.id.imgsearch);   
		imgsearch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				EditText etSearch=(EditText)mCustomView.findViewById(R.id.editText1);

				// Each click steps the search box: hidden becomes shown with focus and keyboard;
				// shown and empty becomes hidden; 3 or more characters start FistActiivty with the
				// text as "searchvalue", then clear and hide the box; 1 or 2 characters show a
				// toast and leave it open. Example: "ab" has length 2, fails the >2 test and
				// reaches the <=2 branch.
				if(etSearch.getVisibility()==View.GONE){
					etSearch.setVisibility(View.VISIBLE);
					etSearch.requestFocus();

					etSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Runs on every focus change, gaining or losing, and each time asks
							// for the soft keyboard to stay visible.
							getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

						}
					});
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
				}else {
					if(etSearch.getVisibility()==View.VISIBLE && etSearch.getText().length()<1){
						etSearch.setVisibility(View.GONE);
						etSearch.setText("");
					}
					else if(etSearch.getVisibility()==View.VISIBLE && etSearch.getText().length()>2){
						Intent in=new Intent(News.this, FistActiivty.class);
						in.putExtra("searchvalue", etSearch.getText().toString());
						startActivity(in);
						etSearch.setVisibility(View.GONE);
						etSearch.setText("");
					}else if(etSearch.getVisibility()==View.VISIBLE && etSearch.getText().length()<=2){
							MyToast.makeText(News.this, Z_Farsi.Convert("عبارت جستجو خیلی کوتاه است"));
					}
				}
			}
		});


		ImageView imgnew=(ImageView)mCustomView.findViewById(R.id.imgnew);   
		imgnew.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// uid defaults to "0", so a missing entry and a stored "0" are treated alike: a
				// toast is shown and the drawer opens instead of NewAdd2.
				SharedPreferences manage=getSharedPreferences("settings", MODE_PRIVATE);
				String uid=manage.getString("uid", "0");
				if(!uid.equals("0")){
					startActivity(new Intent(News.this, NewAdd2.class));
				}else{
					MyToast.makeText(News.this,  Z_Farsi.Convert("جهت ایجاد اگهی ، ابتدا عضو شوید"));
					DrawerActivity.open();
				}

			}
		});


		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// Title, home icon and logo are turned off so only the custom view shows, while the home
		// button stays enabled.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(null);

	
	}



	/**
	 * Binds the WebView and sets up image loading. The options show the empty drawable while
	 * loading, on failure and for an empty URI, and cache in memory and on disk. The listener
	 * fades in each URI only on its first display.
	 */
	private void declare() {


		tvtozihat=(WebView)findViewById(R.id.tvtozihat);
		typeface = Typeface.createFromAsset(getAssets(),"yekan.ttf");

		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.empty)
		.showStubImage(R.drawable.empty) 
		.showImageForEmptyUri(R.drawable.empty)
		.cacheInMemory() 
		.cacheOnDisc()
		.build();
		
		imageListener=new ImageDisplayListener();
	}

	/**
	 * The activity finishes whenever it stops, so coming back recreates it and downloads again.
	 * Any exception while dismissing the dialog is swallowed so finish() is still reached.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try{
		if(pDialog!=null &&  pDialog.isShowing()) pDialog.dismiss();
		finish();
		}catch(Exception e){}
		finish();
	}


	/**
	 * Downloads the full text of news item id on a worker thread. onPreExecute shows the dialog
	 * and onPostExecute dismisses it; both run on the UI thread.
	 */
	public class Async extends AsyncTask<Void, String, String> {

		/**
		 * This task's own flag, shadowing the activity field of the same name; doInBackground sets
		 * it and onPostExecute reads it.
		 */
		Boolean goterror=false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			pDialog = new ProgressDialog(News.this);
			pDialog.setMessage(Z_Farsi.Convert(getString(R.string.wait)));
			// Not cancelable, so back cannot dismiss it while the request runs.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {

			HttpClient httpclient = new DefaultHttpClient();
			String link= "http://app.example/getNewsFull.php?id="+id;
			final HttpGet request = new HttpGet(link);
			// Stays null if the request or read throws; onPostExecute treats null as failure.
			String return_value = null;
			StringBuilder sb = new StringBuilder();
			try {

				request.setHeader("Cache-Control", "no-cache");
				request.setHeader("Cache-Control", "no-store");
				HttpResponse response;
				response = httpclient.execute(request);

				response.setHeader("Cache-Control",
						"no-cache, no-store, must-revalidate");

				response.setHeader("Pragma", "no-cache");
				InputStream inputStream = response.getEntity().getContent();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));
				sb = new StringBuilder();
				// Lines are appended with no separator, so newlines from the server are lost, e.g.
				// "a\nb" becomes "ab".
				String line = bufferedReader.readLine();
				while (line != null) {
					sb.append(line);
					line = bufferedReader.readLine();
				}
				inputStream.close();
				return_value = sb.toString();

			} catch (Exception e) { 
				// Any exception, including a network failure or a null entity causing a
				// NullPointerException, marks the task as failed.
				goterror = true;
			}
			return return_value;
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result); 
			if (pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
			// A non-null result with no error counts as success, even an empty string, which
			// renders an empty page.
			if (result != null && goterror == false) { 

				WebSettings settings = tvtozihat.getSettings();
				settings.setDefaultTextEncodingName("utf-8");
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				settings.setSaveFormData(false);
				settings.setSupportZoom(false);
				// Uses the "fontsize" preference from the "settings" file, and 15 when it is
				// unset.
				int fontSize=getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("fontsize", 15);
				settings.setDefaultFontSize(fontSize);
				settings.setBuiltInZoomControls(false);
				try {
					// Wraps the text in a justified right-to-left div that uses the font bundled
					// in the app's assets. If converting or loading throws, the catch loads the
					// same markup with the raw, unconverted text.
					tvtozihat.loadData("<html><head><style>@font-face { font-family: myface;src: url(\"file:///android_asset/yekan.ttf\");"
							+ "BODY, HTML {background: transparent;  } body,div {  font-family: myface;} </style></head><body>"
							+ "<div style='text-align: justify; line-height: 23px;float:right;width:100%' dir='rtl'>"+
							Z_Farsi.Convert(result)+ "</div>"

							+ "</body></html>", "text/html; charset=utf-8",
							"UTF-8");
				} catch (Exception e) {
					tvtozihat
					.loadData("<html><head><style>@font-face { font-family: myface;src: url(\"file:///android_asset/yekan.ttf\");"
							+ "BODY, HTML {background: transparent;  } body,div {  font-family: myface;} </style></head><body>"
							+ "<div style='text-align: justify; line-height: 23px;float:right;width:100%' dir='rtl'>"
							+result + "</div>"

							+ "</body></html>", "text/html; charset=utf-8", "UTF-8");
				}



			} else {
				// Reached on a null result or a caught error; the page stays blank.
				MyToast.makeText(News.this, Z_Farsi.Convert(getString(R.string.problem)));
			}

		}
	}


	// Fades an image in only the first time its URI is displayed.
	private static class ImageDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every News instance and lasts for the process. Entries are
		 * only ever added, so each URI fades in at most once per process.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {

			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains is a linear scan of the linked list, so its cost grows with the number
				// of distinct images shown.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	

}
