/*
 * Shows a screen where the user types an amount and, after a length check, opens Payit2 with that
 * text as the "mablagh" extra. declare binds the views and applies the yekan.ttf typeface.
 * actionbar then installs a custom action bar layout whose buttons call DrawerActivity.open or
 * F.ding.
 */
package ir.nornelor.goblin;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class Sharj extends DrawerActivity {
	Typeface typeface;
	EditText price;
	Button submit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharj);
		// Must run before the listener is attached, because it assigns submit and price.
		declare();
		submit.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
		// Only the character count is checked: "99" is rejected, "100" or "abc" pass, and the raw
		// text is forwarded as a string.
		if(price.getText().toString().length()<3)
			MyToast.makeText(Sharj.this,Z_Farsi.Convert("مبلغ را به صورت صحیح وارد کنید"));
		else
		{
			Intent in= new Intent(Sharj.this,Payit2.class);
			in.putExtra("mablagh", price.getText().toString());
			startActivity(in);
		}
			
		}});
		actionbar();
	}
	private void declare()
	{
		 // Loaded from assets on each create and reused for the title in actionbar, which relies
		 // on declare having run first.
		 typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
		 TextView tvmablagh = (TextView)findViewById(R.id.tvmablagh);
		 tvmablagh.setTypeface(typeface);
		tvmablagh.setText(Z_Farsi.Convert("مبلغ"));
		submit = (Button)findViewById(R.id.button1);
		submit.setTypeface(typeface);
		submit.setText(Z_Farsi.Convert("پرداخت"));
		price = (EditText)findViewById(R.id.mablagh);
		price.setTypeface(typeface);
	}
	private void actionbar(){
		ActionBar actionBar = getSupportActionBar();
		LayoutInflater mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		 // Inflated without a parent and then installed with setCustomView.
		 View mCustomView = mInflater.inflate(R.layout.actionbar, null);
		ImageView nDrawer = (ImageView)mCustomView.findViewById(R.id.imageView4);
		// Both the drawer icon and the logo call the static DrawerActivity.open().
		nDrawer.setOnClickListener(new View.OnClickListener(){@Override
			public void onClick(View v) {DrawerActivity.open();}});
		ImageView imglogo = (ImageView)mCustomView.findViewById(R.id.imglogo);
		imglogo.setOnClickListener(new View.OnClickListener(){@Override
			public void onClick(View v) {DrawerActivity.open();}});
			
		TextView titlebar = (TextView) mCustomView.findViewById(R.id.textVieww1);
		titlebar.setTypeface(typeface, Typeface.BOLD);
		titlebar.setText(Z_Farsi.Convert("افزایش موجودی"));
		
		ImageView imgding = (ImageView)mCustomView.findViewById(R.id.imgding);
		imgding.setOnClickListener(new View.OnClickListener(){@Override
			public void onClick(View v) {F.ding(Sharj.this);}});
		actionBar.setCustomView(mCustomView);
		actionBar.setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// The default title, home icon and logo are hidden so only the custom view shows, while
		// the home-as-up affordance stays enabled.
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(null);
		}
	}
