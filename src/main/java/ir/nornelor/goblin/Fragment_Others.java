/*
 * Builds a screen of text and image buttons that either open MoarefWeekly or lead the user through
 * entering a code that a server checks. Entry runs from a click, through a one-time explanatory
 * dialog (DialogMoaref) gated by the checkMoaref preference, to an input dialog (checkMoaref), and
 * then to the CheckMoaref task. That task sends the code with the stored uid over HTTP and maps
 * the reply text to a dialog or a toast. Every step reads the shared "settings" preferences file
 * for the uid and the checkMoaref and byEmail flags. declare must run after onCreateView, because
 * it looks up views inside the inflated v.
 */
package ir.nornelor.goblin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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

public class Fragment_Others extends Fragment {

	/**
	 * Loaded once in declare and reused by every label and dialog message, including the dialog
	 * that CheckMoaref builds later.
	 */
	Typeface typeface;
	SharedPreferences settings;

	TextView bartarinha, moaref, mymoaref;

	/**
	 * Root view inflated in onCreateView; declare finds child views through it, so it must be set
	 * before onActivityCreated runs.
	 */
	View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.others, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because declare needs both the inflated v and the
		// attached activity for assets and preferences.
		declare();
	}

	private void declare() {
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "yekan.ttf");
		settings = (getActivity()).getSharedPreferences("settings", Context.MODE_PRIVATE);

		bartarinha = (TextView) v.findViewById(R.id.bartarinha);
		bartarinha.setTypeface(typeface);
		bartarinha.setText(Z_Farsi.Convert("برترین های کد معرف"));
		// bartarinha, bart, mymoaref and moar all open MoarefWeekly without checking any flag.
		bartarinha.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MoarefWeekly.class));
			}
		});	
		ImageView bart = (ImageView) v.findViewById(R.id.bart);
		bart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MoarefWeekly.class));
			}
		});
		
		
		ImageView download = (ImageView) v.findViewById(R.id.download);
		download.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the moaref label, this icon skips the byEmail check and goes straight to
				// the dialog chain.
				if (settings.getBoolean("checkMoaref", false)) {
					checkMoaref();
				} else {
					DialogMoaref();
				}
			}
		});

		moaref = (TextView) v.findViewById(R.id.moaref);
		moaref.setTypeface(typeface);
		moaref.setText(Z_Farsi.Convert("وارد کردن کد معرف"));
		moaref.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Users with byEmail set only get a toast; for the rest, the checkMoaref flag
				// decides whether the explanatory dialog comes first.
				if (settings.getBoolean("byEmail", false)) {
					MyToast.makeText(getActivity(), Z_Farsi.Convert("این قسمت برای شما غیرفعال میباشد"));
				} else {
					if (settings.getBoolean("checkMoaref", false)) {
						checkMoaref();
					} else {
						DialogMoaref();
					}
				}
			}
		});

		mymoaref = (TextView) v.findViewById(R.id.mymoaref);
		mymoaref.setTypeface(typeface);
		mymoaref.setText(Z_Farsi.Convert("آمار خودتان تا به این لحظه"));
		mymoaref.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MoarefWeekly.class));
			}
		});

		ImageView moar = (ImageView) v.findViewById(R.id.moar);
		moar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MoarefWeekly.class));
			}
		});
	}

	/**
	 * Shows the explanatory message. Confirming stores checkMoaref=true, so later taps go straight
	 * to checkMoaref, and then opens the input dialog. The flag is committed before checkMoaref is
	 * called, and commit writes synchronously.
	 */
	private void DialogMoaref() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(TextUtils.concat(
				Z_Farsi.Convert(getActivity().getResources().getString(R.string.moaref)),
						Html.fromHtml(
								"<br /> <font color='red'>شما می توانید روزانه به میزان نامحدود شارژ دریافت نمایید به این صورت که برای کد خود تبلیغ کنید...</font>"))).setPositiveButton(
						Z_Farsi.Convert("تایید"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Editor pref = settings.edit();
								pref.putBoolean("checkMoaref", true);
								pref.commit();
								dialog.cancel();
								checkMoaref();
							}
						});
		// The dialog's message TextView exists only after show(), so the lookup and styling below
		// must follow this call.
		AlertDialog alert11 = builder.show();

		TextView textView = (TextView) alert11.findViewById(android.R.id.message);
		textView.setGravity(Gravity.RIGHT);
		textView.setTypeface(typeface);
	}

	/**
	 * Opens the input dialog only for a positive uid from settings. The default "0" means a user
	 * with no stored uid gets the toast in the else branch.
	 */
	private void checkMoaref() {
		int id = Integer.parseInt(settings.getString("uid", "0"));
		if (id > 0) {
			final EditText txtCode = new EditText(getActivity());
			txtCode.setGravity(Gravity.RIGHT);
			txtCode.setTypeface(typeface);
			new AlertDialog.Builder(getActivity()).setTitle(Z_Farsi.Convert("کد معرف"))
					.setMessage(Z_Farsi.Convert("لطفا کد معرف را وارد کنید :")).setView(txtCode)
					.setPositiveButton(Z_Farsi.Convert("اعمال"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String mabda = txtCode.getText().toString();
							// The code is trimmed and must have at least four characters. For
							// example, "  ab1 " trims to "ab1" (3) and only shows a toast, while
							// "ab12" starts CheckMoaref with the trimmed text.
							if (mabda.trim().length() > 3) {
								new CheckMoaref(mabda.trim()).execute();
							} else {
								MyToast.makeText(getActivity(), Z_Farsi.Convert("کد معرف صحیح وارد کنید"));
							}
						}
					}).setNegativeButton(Z_Farsi.Convert("بیخیال"), new DialogInterface.OnClickListener() {
						// Cancel does nothing beyond the dialog's own dismissal.
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		} else {
			MyToast.makeText(getActivity(), Z_Farsi.Convert("تنها کاربران عضو  به این بخش دسترسی دارند"));
		}
	}

	/**
	 * Sends the code to the server off the UI thread and reports the outcome. A non-cancelable
	 * progress dialog covers the screen from onPreExecute until onPostExecute.
	 */
	public class CheckMoaref extends AsyncTask<Void, String, String> {
		ProgressDialog pDialog;
		String moaref;
		/**
		 * Separate from the fragment's own settings field; it is filled in onPreExecute on the UI
		 * thread before doInBackground reads uid from it.
		 */
		SharedPreferences settings;
		/**
		 * Set by doInBackground on any exception, so onPostExecute shows the generic problem toast
		 * even if part of a reply was read.
		 */
		Boolean goterror = false;

		public CheckMoaref(String mabda) {
			this.moaref = mabda;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(Z_Farsi.Convert(getString(R.string.wait)));
			pDialog.setCancelable(false);
			pDialog.show();
			settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			// Random number in 1000000000..9999999999, sent as rn so each request URL differs. For
			// example, Math.random() = 0.5 gives floor(4500000000) + 1000000000 = 5500000000.
			long rnd = (long) Math.floor(Math.random() * 9000000000L) + 1000000000L;
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet method = new HttpGet(
					"http://referral-api.example/getCheckMoaref.php?uid=" + settings.getString("uid", "") + "&moaref="
							+ Uri.encode(moaref) + "&rn=" + rnd);
			try {
				method.setHeader("Cache-Control", "no-cache");
				method.setHeader("Cache-Control", "no-store");
				HttpResponse response = httpclient.execute(method);
				response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
				response.setHeader("Pragma", "no-cache");
				InputStream inputStream = null;
				inputStream = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder builder = new StringBuilder();
				// Lines are joined without separators, so a multi-line reply becomes one string
				// for the keyword checks.
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line);
				}
				inputStream.close();
				result = builder.toString();
			} catch (Exception e) {
				goterror = true;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// If the fragment was detached while the request ran, getActivity() would be null, so
			// the method stops before touching any UI.
			if (!isAdded())
				return;
			if (pDialog != null && pDialog.isShowing())
				pDialog.dismiss();
			if (result == null || goterror) {
				MyToast.makeText(getActivity(), Z_Farsi.Convert(getString(R.string.problem)));
			} else {
				// Keywords are tested with contains in this order, and the first match wins. For
				// example, a reply holding both "wrong" and "ok" gives the "wrong" toast. A reply
				// matching none of them shows nothing.
				if (result.contains("notEnoghf")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(
							Z_Farsi.Convert("جهت استفاده از کد معرف ، باید حساب خود را شارژ کنید"))
							.setPositiveButton(Z_Farsi.Convert("انتقال به صفحه شارژ"),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent myIntent = new Intent(getActivity(), Sharj.class);
											startActivity(myIntent);
										}
									});
					builder.setNegativeButton(Z_Farsi.Convert("بعدا"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					AlertDialog alert11 = builder.show();
					TextView textView = (TextView) alert11.findViewById(android.R.id.message);
					textView.setGravity(Gravity.RIGHT);
					textView.setTypeface(typeface);
				} else if (result.contains("youtself")) {
					MyToast.makeText(getActivity(), Z_Farsi.Convert("شما نمیتوانید کد معرف خودتان را وارد کنید"));
				} else if (result.contains("wrong")) {
					MyToast.makeText(getActivity(), Z_Farsi.Convert("کد معرف وارد شده صحیح نیست"));
				} else if (result.contains("twoTimes")) {
					MyToast.makeText(getActivity(), Z_Farsi.Convert("شما در هر روز فقط اجازه وارد کردن دو کد معرف را دارید"));
				} else if (result.contains("ok")) {
					MyToast.makeText(getActivity(), Z_Farsi.Convert("کد معرف با موفقیت ثبت شد"));
				} else if (result.contains("last48")) {
					MyToast.makeText(getActivity(), Z_Farsi.Convert("شما قبلا این کد را وارد کرده اید وارد کردن کدهای تکراری هر سه روز یک بار امکان پذیر است"));
				} else if (result.contains("lastMOnth")) {
					MyToast.makeText(getActivity(), Z_Farsi.Convert("هرکد معرف را تنها 2 بار در هرماه میتوانید وارد کنید"));
				} else if (result.contains("already")) {
					MyToast.makeText(getActivity(), Z_Farsi.Convert("هرکد معرف را تنها یکبار در روز میتوانید وارد کنید"));
				} else if (result.contains("msgerr")) {
					// Shows the reply itself with the "msgerr" marker removed, so the server
					// supplies the message text.
					MyToast.makeText(getActivity(), Z_Farsi.Convert(result.replace("msgerr", "")));
				}

			}
		}
	}

}
