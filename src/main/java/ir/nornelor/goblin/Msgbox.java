/*
 * Lists the stored messages from DatabaseHandler.getAllMsg() and builds a custom action bar with
 * drawer, search, ding and new-ad buttons. onCreate loads the typeface, opens the database, binds
 * the cursor to TimeListAdapter, and then builds the action bar. The typeface field must therefore
 * be set before either of them reads it. Tapping a row opens Msgrow with that row's id, and Back
 * returns to FistActiivty.
 */
package ir.nornelor.goblin;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class Msgbox extends DrawerActivity {
	ListView lv;
	DatabaseHandler	myDb;
	Typeface  typeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgbox);
		
		// Must run before actionbar() and before any row is inflated, because the title and every
		// ViewHolder read this field.
		typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");

		lv = (ListView) findViewById(R.id.listView1);
		myDb = new DatabaseHandler(this);
		// The handler is opened only if it is not already open. The adapter then keeps the full
		// message cursor and reads it row by row.
		if (!myDb.isOpen()) {
				myDb.open();
			}
		final Cursor cursor = myDb.getAllMsg();
		
		final  TimeListAdapter adapter = new TimeListAdapter(Msgbox.this, cursor);
		lv.setAdapter(adapter);
		
		actionbar();

		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				Intent in = new Intent(Msgbox.this,Msgrow.class);
				// CursorAdapter supplies this id from the cursor's _id column. It is narrowed to
				// int and passed under the key id.
				in.putExtra("id", (int) id);
				startActivity(in);
			}
		});
		
		// close notif
		NotificationManager notifies = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// Clears every notification this app has posted once the message list is shown.
		notifies.cancelAll();
	}

	private void actionbar() {
		final ActionBar actionBar = getSupportActionBar();
		 LayoutInflater inflator = (LayoutInflater) this
		          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 final View mCustomView = inflator.inflate(R.layout.actionbar, null);
		ImageView nDrawer = (ImageView) mCustomView.findViewById(R.id.imageView4);
		nDrawer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The drawer icon and the logo both open the drawer through the static
				// DrawerActivity.open().
				DrawerActivity.open();
			}
		});
		ImageView imglogo = (ImageView) mCustomView.findViewById(R.id.imglogo);
		imglogo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DrawerActivity.open();
			}
		});
		
		TextView titlebar = (TextView) mCustomView.findViewById(R.id.textVieww1);
		titlebar.setTypeface(typeface, Typeface.BOLD);
		titlebar.setText(Z_Farsi.Convert("صندوق پیام"));

		ImageView imgsearch = (ImageView) mCustomView
				.findViewById(R.id.imgsearch);
		imgsearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final EditText etSearch = (EditText) mCustomView.findViewById(R.id.editText1);

				// The one icon both toggles and submits. A hidden field is shown with the
				// keyboard, and a visible empty field is hidden. Three or more characters start
				// the search, while one or two only show a toast. For example, "ab" (length 2)
				// gives the toast and "abc" (length 3) opens FistActiivty.
				if (etSearch.getVisibility() == View.GONE) {
					etSearch.setVisibility(View.VISIBLE);
					etSearch.requestFocus();
					// Any focus change, gained or lost, asks the window to keep the soft keyboard
					// visible. The listener is set again each time the field is shown.
					etSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
						
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							getWindow().setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					});
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etSearch, InputMethodManager.SHOW_IMPLICIT);
				} else if (etSearch.getVisibility() == View.VISIBLE
						&& etSearch.getText().length() < 1) {
					etSearch.setVisibility(View.GONE);
					etSearch.setText("");
				} else if (etSearch.getVisibility() == View.VISIBLE
						&& etSearch.getText().length() > 2) {
					Intent in = new Intent(Msgbox.this, FistActiivty.class);
					in.putExtra("searchvalue", etSearch.getText()
							.toString());
					startActivity(in);
					etSearch.setVisibility(View.GONE);
					etSearch.setText("");

				} else if (etSearch.getVisibility() == View.VISIBLE
						&& etSearch.getText().length() <= 2) {
					MyToast.makeText(Msgbox.this, Z_Farsi.Convert("عبارت جستجو خیلی کوتاه است"));
				}
			}

		});

		ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
		imgding.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				F.ding(Msgbox.this);
			}
		});

		ImageView imgnew = (ImageView) mCustomView.findViewById(R.id.imgnew);
		imgnew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SharedPreferences settings = getSharedPreferences("settings",
						Context.MODE_PRIVATE);
				// The uid defaults to "0" when nothing is stored. A "0" value therefore gets the
				// toast and the drawer instead of NewAdd2.
				String uid = settings.getString("uid", "0");

				if (!uid.equals("0")) {

					startActivity(new Intent(Msgbox.this, NewAdd2.class));
				} else {
					MyToast.makeText(Msgbox.this,
							Z_Farsi.Convert("جهت ایجاد اگهی ، ابتدا عضو شوید"));

					DrawerActivity.open();

				}
			}
		});

		// The custom view is installed only after all its listeners are attached. The title, logo
		// and home icon are turned off so only the custom view shows.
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
	public void onBackPressed() {

		 // Back always opens FistActiivty and finishes this activity, rather than returning to the
		 // previous screen.
		 Intent in = new Intent(Msgbox.this,
				 FistActiivty.class);

				 startActivity(in);
				
		finish();
	}

	/**
	 * newView inflates msg_rows once per row view and caches its two text views in a ViewHolder
	 * tag. bindView reads that tag back, so it never searches the view again.
	 */
	public class TimeListAdapter extends CursorAdapter {

		public TimeListAdapter(Context context, Cursor c) {
			super(context, c);
		}
		 public class ViewHolder {
				TextView tvName,tvOnvan;
				public ViewHolder(View row) {
					tvName = (TextView) row.findViewById(R.id.namefamil);
					tvName.setTypeface(typeface);
					tvOnvan = (TextView) row.findViewById(R.id.onvan);
					tvOnvan.setTypeface(typeface);
				}
			}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.msg_rows, parent, false);
			ViewHolder holder = new ViewHolder(row);
			row.setTag(holder);
			return row;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			
			
			// Column 1 chooses the title: 0 and -1 get fixed labels, and any other value shows
			// column 4. For example, a row with 5 in column 1 shows its column 4 text.
			if (cursor.getInt(1) == 0) {
				holder.tvOnvan.setText("مدیریت");
			} else if (cursor.getInt(1) == -1) {
				holder.tvOnvan.setText("کد معرف");
			} else {
				
				holder.tvOnvan.setText(cursor.getString(4));	
			}
			
			
			// Column 5 fills the name view whatever column 1 holds.
			holder.tvName.setText(cursor.getString(5));
		}
	}
}
