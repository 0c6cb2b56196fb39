/*
 * Shows the signed-in user's chats from the local DatabaseHandler in a ListView, and opens Chat
 * with the other participant when a row is tapped. onCreate must call declare first, because
 * declare looks up the list, creates the database handle, reads preferences, loads the typeface
 * and sets up the shared ImageLoader; only then is the chat cursor queried and wrapped in
 * TimeListAdapter. Each bound row starts an AsyncImg task that asks the server for that user's
 * picture file name. The row's ImageView tag, set in bindView, decides whether the answer is still
 * wanted when it arrives. actionbar then installs the custom title bar.
 */
package ir.nornelor.goblin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

public class Chat_list extends DrawerActivity{

	/**
	 * ImageLoader.getInstance returns the library's process-wide singleton, so the init call in
	 * declare configures the same loader used everywhere in the process.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance(); 
	DisplayImageOptions options,options2;
	ListView lv;
	Typeface typeface;
	DatabaseHandler myDb;
	SharedPreferences settings;
	private ImageLoadingListener imageListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      setContentView(R.layout.chat);
	      declare();
	      // myDb only exists after declare, so this must follow it; open is skipped when the
	      // handle is already open.
	      if(!myDb.isOpen())myDb.open();
			// With no stored username the default is the empty string, and getAllChat is queried
			// with "".
			String user=settings.getString("username", "");
			Cursor cursor=myDb.getAllChat(user);
			// For a null or empty cursor no adapter is set, so the list stays blank and the click
			// listener never fires.
			if(cursor!=null&&cursor.getCount()>0){
				TimeListAdapter adapter = new TimeListAdapter(this, cursor);
				lv.setAdapter(adapter);
			}
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					Intent in=new Intent(Chat_list.this,Chat.class);
					// id is the row id CursorAdapter reads from the cursor's _id column. A null
					// first user means no matching chat row, so nothing starts. Both names are
					// trimmed before comparing, so stray whitespace in a stored name does not open
					// a chat with oneself.
					if(myDb.getChatUser(id)!=null){
						// open the chat with the other participant
						if(myDb.getChatUser(id).trim().equals(settings.getString("username", "").trim()))
							in.putExtra("username", myDb.getChatUser2(id));
						else
							in.putExtra("username", myDb.getChatUser(id));
						
						startActivity(in);
					}
				}
			});
			actionbar();
	 }
	/**
	 * Reads cursor columns by position: index 2 fills the dates text and index 3 fills the user
	 * text and drives the picture lookup, so the query's column order must stay fixed.
	 */
	public class TimeListAdapter extends CursorAdapter {

		
		@SuppressWarnings("deprecation")
		public TimeListAdapter(Context context, Cursor c) {
			super(context, c);
		}
	
	
		
		/**
		 * Built once per inflated row in newView and kept in the row's tag, so bindView, which
		 * runs on every recycle, does not repeat findViewById.
		 */
		public class ViewHolder {
			TextView tvDates;
			TextView tvText;
			TextView tvUser;
			ImageView tvImage;
	
		    public ViewHolder(View row) {
		        
		    	tvUser = (TextView) row.findViewById(R.id.user);
		    	// typeface must already be loaded by declare before the first row is inflated.
		    	tvUser.setTypeface(typeface);
		    	tvDates = (TextView) row.findViewById(R.id.dates);
		    	tvDates.setTypeface(typeface);
		    	tvImage = (ImageView) row.findViewById(R.id.imguser);
		    }
		}
	
	
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View row = inflater.inflate(R.layout.chat_list_item, parent, false);
		    ViewHolder holder = new ViewHolder(row);
		    row.setTag(holder);
		    return row;
		}
	
		@Override
		public void bindView(View v, Context context, Cursor c) {
		    ViewHolder holder = (ViewHolder) v.getTag();
			holder.tvUser.setText(Z_Farsi.Convert(c.getString(3)));
			holder.tvDates.setText(Z_Farsi.Convert(c.getString(2)));
				// Records which user this possibly recycled row now shows; AsyncImg compares
				// against this tag when it finishes, so a late reply for a row that has since
				// scrolled to another user is dropped.
				holder.tvImage.setTag(c.getString(3));
				// A new request starts on every bind, so scrolling a user back into view fetches
				// the file name again.
				new AsyncImg(holder.tvImage,c.getString(3)).execute();
		}
	}
	
	
	private void declare() {
		lv=(ListView) findViewById(R.id.listView1);
		
		myDb = new DatabaseHandler(Chat_list.this);
		settings= getSharedPreferences("settings", 0);
		
			typeface=Typeface.createFromAsset(getAssets(), "yekan.ttf");
			
		    // The loader has to be initialised before displayImage is called from any AsyncImg.
		    imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			
			// The user drawable stands in while loading, on failure and for an empty URI, and
			// loaded images are cached in memory and on disc.
			options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.user)
				.showStubImage(R.drawable.user)
				.showImageForEmptyUri(R.drawable.user)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
	}
	
	/**
	 * Builds the custom bar: the drawer icon and the logo both call DrawerActivity.open, and
	 * imgding passes this activity to F.ding.
	 */
	private void actionbar(){
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View mCustomView = inflater.inflate(R.layout.actionbar, null);
	        ImageView nDrawer= (ImageView) mCustomView.findViewById(R.id.imageView4);
	        nDrawer.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					DrawerActivity.open();
				}});

	        ImageView imglogo= (ImageView)mCustomView.findViewById(R.id.imglogo);
	        imglogo.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					DrawerActivity.open();
				}});

	        ImageView imgding=(ImageView) mCustomView.findViewById(R.id.imgding);
			imgding.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					F.ding(Chat_list.this);
					
				}});
			EditText text=(EditText) mCustomView.findViewById(R.id.editText1);
						
			ImageView view=(ImageView) mCustomView.findViewById(R.id.imgsearch);
			
	        TextView titlebar=(TextView) mCustomView.findViewById(R.id.textVieww1);
	        titlebar.setTypeface(typeface,Typeface.BOLD);
	        titlebar.setText(Z_Farsi.Convert("لیست گفتگوها"));
	       
			
	        
	        // Showing only the custom view and turning off the title, logo and home views leaves
	        // just the inflated layout in the bar.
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
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Fetches one user's picture file name on a background thread; the username goes into the
	 * query string, and the reply body is the name appended to the pictures path.
	 */
	public class AsyncImg extends AsyncTask<Void, String, String> {
	 	  ImageView img;
	 	 String uimg;
	 	  public AsyncImg(ImageView tvImage, String userImg) {
	 		  img=tvImage;
		  uimg=userImg;
		}

		@Override
		protected String doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
	 	    HttpGet request = new HttpGet("http://app-backend.example/getUserImg.php?u="+uimg);
			try {
	        request.setHeader("Cache-Control", "no-cache");
	        request.setHeader("Cache-Control", "no-store");
	            HttpResponse response = httpClient.execute(request);

	            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
	            response.setHeader("Pragma", "no-cache");
	            InputStream in = response.getEntity().getContent();
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    	      StringBuilder str = new StringBuilder();
	    	      String line = null;
	    	      // readLine drops line terminators, so a reply split over several lines comes
	    	      // back joined into one string.
	    	      while((line = reader.readLine()) != null)
	    	      {
	    	         str.append(line);
	    	      }
	    	      in.close();
	    	      
	    	      return str.toString();
	        } catch (Exception e){
	        }
	    	// Any exception ends up here, and a null result leaves the row showing the stub image.
	    	return null;
				
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread; the picture is shown only when a result arrived and the
			// ImageView's tag still equals the user this task was started for.
			if(result != null && uimg.equals(img.getTag())){
				imageLoader.displayImage("http://app-backend.example/usersPic/" + result,
						img, options2,
						imageListener);
			}
			}
		}
	/**
	 * Fades an image in only the first time its URI finishes loading; displayedImages is static
	 * and synchronized, so it is shared by every instance and grows by one entry per distinct URI.
	 */
	private static class ImageDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 500 ms.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
