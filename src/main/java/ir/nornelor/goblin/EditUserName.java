/*
 * A fragment that shows the signed-in user's profile header and a short menu, and lets the user
 * replace the profile picture. onActivityCreated calls declare first, because every later step
 * reads the views and the settings preferences that declare sets up. It then starts numAds, whose
 * result fills the menu list. Tapping the picture row opens chooseImage, which sets the shared
 * file path. onActivityResult scales the chosen bitmap, writes it to that file and puts it into
 * simg1 as Base64. postdata uploads simg1, saves the returned name under "pimage" and shows it.
 */
package ir.nornelor.goblin;

import net.iharder.Base64;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EditUserName extends Fragment {
		View v;
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options;
		private ImageLoadingListener imageListener;
		ImageView imgUser;
		TextView tvuserjjj;
		ListView lv;
		View headerView;
		SharedPreferences settings;
		Typeface typeface;
		ProgressDialog pDialog;
		ProgressDialog pDialog2;
		int numAds;
		String url;
		/**
		 * Request codes for startActivityForResult. Both the camera and the gallery pick use
		 * CAMERA_CAPTURE, so onActivityResult handles both in one branch.
		 */
		final int PIC_CROP = 2;
		final int CAMERA_CAPTURE = 1;
		final int PICK_FROM_FILE = 3;
		/**
		 * Set from the returned intent's data in onActivityResult. It is null when a camera app
		 * returns only a thumbnail extra.
		 */
		private Uri picUri;
		final int RESULT_OK = 4;
		int TAKE_PHOTO_CODE = 0;

		public View onCreateView(
				LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			v = inflater.inflate(R.layout.edit_user_name, container, false);
			return v;
			}
		
		public void onActivityCreated(
				Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			declare();
			new numAds().execute();
			// An image is loaded only when "pimage" has at least two characters and is not "0". An
			// empty name saved by postdata therefore falls back to the bundled drawable.
			if(settings.getString("pimage", "").length() > 1 &&  ! settings.getString("pimage","").equals("0") )
				imageLoader.displayImage("http://app.example/usersPic/" +settings.getString("pimage", ""), imgUser, options, imageListener);
			else
				if (android.os.Build.VERSION.SDK_INT < 16) {
					imgUser.setBackgroundDrawable(getResources().getDrawable(R.drawable.user));
				}else{
					imgUser.setBackground(getResources().getDrawable(R.drawable.user));
				}
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
				  int position, long id) {
					// Positions count the header view as 0, so list position 1 is adapter row 0
					// and position 4 is adapter row 3 (the red row). Position 3 has no action
					// here.
					if(position == 2) {
						Intent in = new Intent(getActivity(),EditPass.class);
						startActivity(in);
						}else if(position == 4){
							// Logout removes the profile keys one by one, then clears the whole
							// "settings" file anyway. Everything after the first commit sits in a
							// try whose failures are ignored, so the next activity still starts.
							SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
							SharedPreferences.Editor pref = settings.edit();
							pref.remove("uid");
							pref.remove("email");
							pref.remove("name");
							pref.remove("mobile");
							pref.remove("famil");
							pref.remove("username");
							pref.remove("pimage");
							pref.remove("login");
							pref.remove("editedProfile");
							pref.commit();
							try {
							SharedPreferences s = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
							s.edit().clear().commit();
							DatabaseHandler db = new DatabaseHandler(getActivity());
							if(!db.isOpen())
								db.open();
							db.clearChatMsg();
							db.close();
							} catch (Exception e) {}
							Intent in = new Intent(getActivity(),FistActiivty.class);
							startActivity(in);
							} else  if(position == 1){
								chooseImage();
					}
				}
				});
			}
		/**
		 * Must run before any other method uses lv, imgUser, tvuserjjj or settings. The image
		 * loader is also initialised here, before the first displayImage call.
		 */
		private void declare(){
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "yekan.ttf");
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(R.drawable.user)
		.showStubImage(R.drawable.user)
		.showImageForEmptyUri(R.drawable.user)
		.cacheInMemory()
		.cacheOnDisc()
		.build();
		imageListener = new ImageDisplayListener();
		lv = (ListView)  v.findViewById(R.id.listView1);
		headerView = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_user_header, null, false);
		// The header is added here, before numAds.onPostExecute calls setAdapter, because older
		// ListView versions reject addHeaderView after an adapter is set.
		lv.addHeaderView(headerView);
		settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		imgUser =  (ImageView) headerView.findViewById(R.id.imageView1);
		tvuserjjj = (TextView) headerView.findViewById(R.id.tvuserjjj);
		tvuserjjj.setTypeface(typeface, Typeface.BOLD);
		tvuserjjj.setGravity(Gravity.LEFT);
		tvuserjjj.setText(settings.getString("username", ""));
		TextView tvmob = (TextView) headerView.findViewById(R.id.tvmob);
		tvmob.setTypeface(typeface);
		// A mobile value longer than two characters is shown. Otherwise the stored email is shown,
		// or an empty string if neither exists.
		if(settings.getString("mobile", "").length() > 2)
			tvmob.setText(settings.getString("mobile", ""));
		else
			tvmob.setText(settings.getString("email", ""));
		}
		/**
		 * Path of the JPEG created in chooseImage. onActivityResult later writes the scaled
		 * picture to it, so chooseImage must run first.
		 */
		String file;
		/**
		 * The 1:1 aspect ratio and return-data=true make the crop app send back a 256x256 bitmap
		 * in the "data" extra, which the PIC_CROP branch reads.
		 */
		private void performCrop() {
			try {
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(picUri, "image/*");
				// set crop properties
				cropIntent.putExtra("crop", "true");

				// set aspect ratio
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				// set output image dimensions

				int width = 256;
				int height = 256;
				cropIntent.putExtra("outputX", width);
				cropIntent.putExtra("outputY", height);
				//retrive data on return
				cropIntent.putExtra("return-data", true);
				// start the activity - we handle returning in onActivityResult
				startActivityForResult(cropIntent, PIC_CROP);
				}
			// respond to users whose devices do not support the crop action
			catch(ActivityNotFoundException anfe){
				MyToast.makeText(getActivity(), Z_Farsi.Convert( getString( R.string.devicecouldcop)));
				}
			}
		
		/**
		 * Builds a two-item list dialog: item 0 is the camera and item 1 is the gallery. Each tap
		 * first creates an empty file for the result.
		 */
		private void chooseImage(){
		final String[] names =  new String[] {  Z_Farsi.Convert( getString( R.string.capture)),  Z_Farsi.Convert( getString( R.string.fromgallery)) };
		android.app.AlertDialog.Builder  alertDialog = new android.app.AlertDialog.Builder(getActivity());
		View convertView = getActivity().getLayoutInflater().inflate(R.layout.newadddialog, null);
		alertDialog.setView(convertView);
		alertDialog.setTitle(Z_Farsi.Convert ( getString( R.string.chooseimage)));
		ListView lv = (ListView) convertView.findViewById(R.id.listView1);
		ArrayAdapter<String> adapter  = new ArrayAdapter<String>(getActivity(), R.layout.newcardialogitme, names);
		lv.setAdapter(adapter);
		final android.app.AlertDialog alert = alertDialog.create();
		alert.show();
		// The title view is looked up through the framework's "alertTitle" id. The lookup can
		// return null, hence the check before right-aligning it.
		int titleId = getResources().getIdentifier("alertTitle", "id", "android");
		TextView tv = (TextView) alert.findViewById(titleId);
		if (tv != null)
			tv.setGravity(Gravity.RIGHT);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			  int item, long id) {
				// A new file name is made on every tap from a time-seeded Random, inside
				// Pictures/picFolder. The directory is created if missing, and a failed
				// createNewFile is ignored.
				String dir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES) +"/picFolder/";
				File newdir = new File(dir);
				newdir.mkdirs();
				Random r = new Random(System.currentTimeMillis());
				int ii = 1000000000+(r.nextInt(2000000000));
				file = dir+ii+".jpg";
				File newfile = new File(file);
				try {
					newfile.createNewFile();
				}
				catch (IOException e) {}
				if(item == 0){
					Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(captureIntent,	CAMERA_CAPTURE);
					alert.dismiss();
				} else if(item == 1){
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// The gallery pick is wrapped in a chooser and returns with the same request
					// code as the camera.
					startActivityForResult( Intent.createChooser(intent, 	Z_Farsi.Convert( 	getString( 	R.string.choosephototo))), CAMERA_CAPTURE);
					alert.dismiss();
					}
				}
			});
	}
			@Override
			public void onActivityResult( int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
				// With no intent the method returns early. The bitmap comes from the "data" extra
				// when there is no URI, otherwise from the content resolver. A load failure shows
				// the message and returns, since thePic stays null.
				if (requestCode == CAMERA_CAPTURE) {

				// user is returning from the camera (no uri: its picture is the extra "data") or the gallery
				if (data == null)
					return;
				picUri = data.getData();
				Bitmap thePic = null;
				try {
					thePic = picUri == null ? (Bitmap) data.getParcelableExtra("data") : MediaStore.Images.Media.getBitmap(getActivity()
							.getContentResolver(), picUri);
					} catch (Exception e1) {
							e1.printStackTrace();
						MyToast.makeText(getActivity(),
								Z_Farsi.Convert(String.valueOf(e1.getMessage())));
					}
				if (thePic == null)
					return;
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				double width = thePic.getWidth();
				double height = thePic.getHeight();
				// Scales to a fixed width of 250 and keeps the aspect ratio. For example, 500x800
				// gives ratio 0.5 and a height of 400.
				double ratio = 250 / width;
				int newheight = (int) (ratio * height);
				thePic = Bitmap.createScaledBitmap(thePic, 250, newheight, true);
				try {
					FileOutputStream out = new FileOutputStream(file);
					// The same JPEG at quality 95 goes both to the file and to the in-memory
					// stream whose bytes become Base64. whichimg is always 1, so simg1 receives
					// them.
					thePic.compress(Bitmap.CompressFormat.JPEG, 95, out);
					thePic.compress(Bitmap.CompressFormat.JPEG, 95, bao);
					byte[] ba = bao.toByteArray();
					switch (whichimg) {
					case 1:
						simg1 = Base64.encodeBytes(ba);
						break;
					}
					} catch (Exception e) {
					MyToast.makeText(getActivity(), "Err "+e.getMessage());
				}
				// The upload starts even if encoding threw. In that case it sends whatever simg1
				// held before, which starts as "".
				new postdata().execute();

				}
			// crop the result
			else if (requestCode == PIC_CROP) { // get the returned data
				// The cropped bitmap is shown in imgUser right away, before being scaled to 550
				// wide by the same ratio rule and encoded.
				if(resultCode == RESULT_OK){
					Bitmap thePic = null;
					Bundle extras = data.getExtras();
					// get the cropped bitmap
					thePic = extras.getParcelable("data");
					imgUser.setImageBitmap(thePic);
					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					double width = thePic.getWidth();
					double height = thePic.getHeight();
					double ratio = 550 / width;
					int newheight = (int) (ratio * height);
					thePic = Bitmap.createScaledBitmap(thePic, 550,	newheight, true);
					try {
						FileOutputStream out = new FileOutputStream(file);
						thePic.compress(Bitmap.CompressFormat.JPEG, 95, out);
						thePic.compress(Bitmap.CompressFormat.JPEG, 95, bao);
						byte[] ba = bao.toByteArray();
						simg1 = Base64.encodeBytes(ba);
						}catch (Exception e) {
						}
				new postdata().execute();
				}

				}
			}
/**
 * Base64 JPEG sent as the "pic" field by postdata. It is written only in onActivityResult.
 */
String simg1 = "";
int whichimg = 1;
	/**
	 * Fades an image in over 500 ms only the first time its URI finishes loading. The static
	 * synchronized list is shared by every instance for the life of the process.
	 */
	private static class ImageDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList( new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}}}}
	/**
	 * Builds four rows from the first four entries of R.array.edituser and the matching icons.
	 * Each getView inflates a new row without reusing the passed view.
	 */
	class myAdapter extends BaseAdapter{
		Context context;
		ArrayList<SingleRow> list;
		myAdapter(Context c){
			context = c;
			list = new ArrayList<SingleRow>();
			Resources res = c.getResources();
			String[] title= res.getStringArray(R.array.edituser);
			int images[] = new int[]{ R.drawable.ic_action_picture,  R.drawable.ic_action_accounts2, R.drawable.ic_action_person2, R.drawable.image_remove, R.drawable.ic_action_map};
			for(int i =0 ; i < 4 ; i++)
			list.add(new SingleRow(title[i], images[i]));
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View row = null;
			LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.profile_row, parent, false);
			TextView title = (TextView) row.findViewById(R.id.title);
			ImageView image = (ImageView) row.findViewById(R.id.img);
			LinearLayout pln = (LinearLayout) row.findViewById(R.id.pln);
			SingleRow temp = list.get(position);
			title.setTypeface(typeface);
			// Adapter row 2 (list position 3) appends the numAds count fetched from the server,
			// e.g. "title : 12".
			if(position == 2)
			title.setText( Z_Farsi.Convert( temp.title + " : "+numAds));
			else
				title.setText(Z_Farsi.Convert(temp.title));
			// Row 3 gets a red background with white text, and every other row gets white with
			// black text. Both branches set both colors.
			if(position ==3){
				pln.setBackgroundColor(Color.parseColor("#EF2902"));
				title.setTextColor(Color.WHITE);
			}else{
				title.setTextColor(Color.BLACK);
				pln.setBackgroundColor(Color.WHITE);
			}
			image.setImageResource(temp.image);
			return row;
		}
	}
	class SingleRow{
		String title;
		int image;
		SingleRow(String title, int image){
			this.title = title;
			this.image = image;
		}
	}
	public class numAds extends AsyncTask<Void, String, String> {
		Boolean goterror = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog2 = new ProgressDialog(getActivity());
			pDialog2.setMessage(Z_Farsi.Convert("در حال دریافت اطلاعات"));
			pDialog2.setCancelable(true);
			pDialog2.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Picks a random 10-digit number from 1000000000 to 9999999999 and sends it as "n", so
			// each request has a different query string.
			long number = (long) Math.floor( Math.random()*9000000000L)+1000000000L;
			String result = null;
			HttpClient client = new DefaultHttpClient();

			HttpGet request = new HttpGet(
					"https://app.example/getNumAds.php"+"?uid="+settings.getString("uid", "0")+"&n="+number);	

			try {
				request.setHeader("Cache-Control", "no-cache");
				request.setHeader("Cache-Control", "no-store");
				// the response object
				HttpResponse response = client.execute(request);
				response.setHeader("Cache-Control",
						"no-cache, no-store, must-revalidate");
				response.setHeader("Pragma", "no-cache");

				InputStream in;

				// get the response
				in = response.getEntity().getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String line = "";
				StringBuilder builder = new StringBuilder();
				// gather all the information
				while ((line = reader.readLine()) != null) {
					builder.append(line);
					}
				in.close(); // close stream
				result = builder.toString(); // set result
				return result; // return

			} catch (Exception e) {
				goterror = true;
				result = null;
			}

			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog2 != null && pDialog2.isShowing()) {
				pDialog2.dismiss();
			}
			// A numeric body such as "12" sets numAds to 12, and a non-numeric one gives 0. Either
			// way the adapter is set. A network failure shows an error and leaves the list without
			// its rows.
			if(result != null && !goterror){
				try{
					numAds = Integer.parseInt(result);
				}catch(Exception e){
					numAds = 0;
				}
				lv.setAdapter(new myAdapter(getActivity()));
			}else{
				MyToast.makeText(getActivity(), getString(R.string.problem));
			}

		}

	}
	
	private class postdata extends AsyncTask<String, String, String> {
		Boolean goterr = false;
		@Override
		protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(getActivity());
				pDialog.setMessage( Z_Farsi.Convert(	"در حال ارسال اطلاعات"));
				pDialog.setCancelable(true);
				pDialog.show();
			}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new  HttpPost("https://app.example/getProfileImg.php"); 
			String responseBody = "";
				try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				nameValuePairs.add(new BasicNameValuePair("pic", simg1.toString()));
				nameValuePairs.add(new BasicNameValuePair("id",settings.getString("uid", "")));
				nameValuePairs.add(new BasicNameValuePair("p",settings.getString("p", "")));
				UrlEncodedFormEntity urlEncodedFormEntity;
				urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				httppost.setEntity(urlEncodedFormEntity);
				HttpResponse response = httpclient.execute(httppost);

				int responseCode = response.getStatusLine().getStatusCode();
				switch (responseCode) {
				case HttpStatus.SC_OK:
					HttpEntity entity = response.getEntity();
				if(entity != null) {
					responseBody = EntityUtils.toString(entity);
				}
				break;
				default:
					goterr = true;
				}
				} catch (Exception e) {
					goterr = true;
				}
			return responseBody;
			}

			protected void onPostExecute(String result) { 	super.onPostExecute(result);
			if (pDialog.isShowing() && pDialog != null) {
				pDialog.dismiss();
				}
			// On success the response body is saved as the new "pimage" name and loaded from the
			// usersPic path. A cancelled task with no error does nothing.
			if (!goterr  && !isCancelled()) {
			SharedPreferences.Editor pref = settings.edit();
			pref.putString("pimage", result);
			pref.commit();
			imageLoader.displayImage("http://app.example/usersPic/" 	+ result, imgUser, options, imageListener);
			tvuserjjj.setText(settings.getString("username", ""));
			} else if (goterr){
				MyToast.makeText(		getActivity(),		Z_Farsi.Convert("اشکالی به وجود آمده است . مجددا سعی کنید"));
				}

				}
		}
	}
