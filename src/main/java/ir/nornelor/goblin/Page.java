/*
 * Shows one text page chosen by the "w" extra: the key picks the action bar title and the request
 * URL. An AsyncTask downloads HTML and renders it right-to-left in a WebView. The key "amar" is
 * fetched from getAmar.php, and any other key is sent to getPage.php as its page parameter. While
 * the request runs, the tv1 TextView shows a waiting message. About 700 ms after the content is
 * loaded, the WebView is made visible and tv1 is hidden.
 */
package ir.nornelor.goblin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Page extends DrawerActivity {

	ProgressDialog pDialog;
	WebView wb;
	String forWhat = "";
	Boolean goterror = false;
	Typeface typeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page);
		declare();

		Bundle extras = getIntent().getExtras();
		// Without extras no download starts and forWhat stays empty, so no title branch in
		// actionbar matches.
		if (extras != null) {
			// forWhat has to be assigned here, before actionbar() runs, because the title is
			// chosen from it.
			forWhat = extras.getString("w"); 
			new Async().execute();
		}
		actionbar();
	}

	/**
	 * Builds the same custom action bar as News, with one difference: the title text depends on
	 * forWhat.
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


		TextView tvtitle=(TextView)mCustomView.findViewById(R.id.textVieww1);
		tvtitle.setVisibility(View.VISIBLE); 
		tvtitle.setTypeface(typeface);
			// Only these four keys set a title; any other key leaves the title view's text
			// unchanged.
			if(forWhat.equals("rules"))
				tvtitle.setText(Z_Farsi.Convert("قوانین و مقررات"));
			else if(forWhat.equals("aboutus"))
				tvtitle.setText(Z_Farsi.Convert("درباره ما"));
			else if(forWhat.equals("amar"))
				tvtitle.setText(Z_Farsi.Convert("آمار روزانه"));
			else if(forWhat.equals("help"))
				tvtitle.setText(Z_Farsi.Convert("راهنما و سوالات متداول"));

		ImageView newimg=(ImageView)mCustomView.findViewById(R.id.imgsearch);   
		newimg.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(Page.this, NewAdd2.class));
			}
		});

		ImageView imgsearch=(ImageView)mCustomView.findViewById(R.id.imgsearch);   
		imgsearch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				EditText etSearch=(EditText)mCustomView.findViewById(R.id.editText1);

				// Same three-step search toggle as in News: show, hide if empty, or search with 3
				// or more characters. One or two characters show a toast and the box stays open.
				if(etSearch.getVisibility()==View.GONE){
					etSearch.setVisibility(View.VISIBLE);
					etSearch.requestFocus();

					etSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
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

						Intent in=new Intent(Page.this, FistActiivty.class);
						in.putExtra("searchvalue", etSearch.getText().toString());
						startActivity(in);
						etSearch.setVisibility(View.GONE);
						etSearch.setText("");
					}else if(etSearch.getVisibility()==View.VISIBLE && etSearch.getText().length()<=2){
							MyToast.makeText(Page.this, Z_Farsi.Convert("عبارت جستجو خیلی کوتاه است"));
					}
				}
			}
		});



		ImageView imgnew=(ImageView)mCustomView.findViewById(R.id.imgnew);   
		imgnew.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// A missing uid and a stored "0" are treated the same: the drawer opens instead of
				// NewAdd2.
				SharedPreferences manage=getSharedPreferences("settings", MODE_PRIVATE);
				String uid=manage.getString("uid", "0");
				if(!uid.equals("0")){
					startActivity(new Intent(Page.this, NewAdd2.class));
				}else{
					MyToast.makeText(Page.this, Z_Farsi.Convert("جهت ایجاد اگهی ، ابتدا عضو شوید"));
					DrawerActivity.open();
				}

			}
		});

		ImageView imgding=(ImageView)mCustomView.findViewById(R.id.imgding);   
		imgding.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				F.ding(Page.this);
			}
		});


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
	 * Configures the WebView once, before any download: UTF-8 default encoding, no cache, no saved
	 * form data, no zoom and default font size 14. It also loads the typeface that the title and
	 * tv1 use.
	 */
	private void declare() {
		wb = ((WebView) findViewById(R.id.webView1));
		final WebSettings settings = wb.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSaveFormData(false);
		settings.setSupportZoom(false);
		int fontSize = 14;
		if (fontSize > 20) {
			fontSize = 13;
		}

		settings.setDefaultFontSize(fontSize);
		settings.setBuiltInZoomControls(false);
		typeface = Typeface.createFromAsset(getAssets(),"yekan.ttf");
	}

	/**
	 * Finishes whenever stopped, so leaving and returning downloads the page again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		try{
		if(pDialog!=null &&  pDialog.isShowing()) pDialog.dismiss();
		}catch(Exception e){}
        finish();
	}


	/**
	 * Downloads the page on a worker thread. Unlike News it shows no progress dialog; tv1 shows
	 * the waiting text instead.
	 */
	public class Async extends AsyncTask<Void, String, String> {

		Boolean goterror=false;
		TextView tv1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute(); 
			// Kept in a field so the delayed runnable in onPostExecute can hide it.
			tv1=((TextView) findViewById(R.id.tv1));
			tv1.setText(Z_Farsi.Convert("در حال دریافت اطلاعات"));
			tv1.setTypeface(typeface);

		}

		@Override
		protected String doInBackground(Void... params) {
			
			
			// random query value so the server response is not served from a cache
			long rnd= (long) (Math.floor(Math.random() * 9000000000L) + 1000000000L);

			HttpClient httpclient = new DefaultHttpClient();
			String link;
			// "amar" sends only n; other keys go unencoded as page. n is rnd, which lies in
			// 1000000000..9999999999, so it always has ten digits; e.g. random()=0.5 gives
			// 4500000000+1000000000=5500000000.
			if(forWhat.equals("amar"))
				link= "http://app.example/getAmar.php?n="+rnd;	
			else
				link= "http://app.example/getPage.php?page="+forWhat+"&n="+rnd;

			final HttpGet request = new HttpGet(link);
			// Null unless the whole body is read; onPostExecute treats null as failure.
			String return_value = null;
			StringBuilder sb = new StringBuilder();
			try {

				HttpResponse response = httpclient.execute(request);
				InputStream inputStream = response.getEntity().getContent();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));
				sb = new StringBuilder();
				// Lines are joined without separators, so newlines in the reply are dropped.
				String line = bufferedReader.readLine();
				while (line != null) {
					sb.append(line);
					line = bufferedReader.readLine();
				}
				inputStream.close();
				return_value = sb.toString();

			} catch (Exception e) { 
				// Any exception during the request or read, including a null entity, marks the
				// task as failed.
				goterror = true;
			}

			return return_value;
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result); 
			// Success also needs at least two characters, so an empty or one-character reply, e.g.
			// "0", shows the error toast.
			if (result != null && goterror == false && result.length() >= 2) {

				wb.loadData("<html><body>"
						+ "<style>@font-face { font-family: 'myface';" +
						"src: url('file:///android_asset/yekan.ttf');"
						+ "BODY, HTML {background: transparent;  } body {  font-family: 'myface', serif;} "
						+ "</style><div style='text-align: justify; line-height: 23px;float:right' dir='rtl'>"+
						Z_Farsi.Convert(result)+"</div>"

						+ "</body></html>", "text/html; charset=utf-8",
						"UTF-8");

				// The WebView is revealed after a fixed 700 ms, not on a page-finished callback.
				// The Handler is created here on the UI thread, so the runnable also runs there.
				final Handler handler=new Handler();
				handler.postDelayed(new Runnable(){        
					@Override
					public void run(){

						wb.setVisibility(View.VISIBLE);
						tv1.setVisibility(View.GONE);
					}
				},700);

			} else {
				// Unlike News, the message is passed without Z_Farsi.Convert, and tv1 keeps
				// showing the waiting text.
				MyToast.makeText(Page.this, getString(R.string.problem));
			}
		}
	}



}
