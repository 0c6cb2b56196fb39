/*
 * Lets the user change their password. The submit handler checks the lengths of the current and
 * new password fields, then starts a background task. That task posts the new password, the stored
 * "uid" and the current password as a UTF-8 form to the server, then reads the reply. A "noUser"
 * reply shows a toast. A longer reply is saved under "p" in the "settings" preferences, and the
 * user is sent to Profiles. The fields set in declare() and the settings object are shared by the
 * click handler, the action bar and the task.
 */
package ir.nornelor.goblin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class EditPass extends DrawerActivity {
    SharedPreferences settings;
    EditText pass, curpass;
    Button submit;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so both task callbacks share this
     * one dialog through the activity.
     */
    ProgressDialog pDialog;
    Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editpass);
        // Must run before actionbar(), which applies the typeface that declare() loads, and before
        // the click listener reads the EditText fields.
        declare();
        actionbar();
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks are bounds on length only. For example, a current password "ab" (2
                // characters) is rejected, and a new password "abcd" (4 characters) is rejected
                // because at least 5 are needed. Only when both pass is a new task started.
                if (curpass.getText().length() < 3)
                    MyToast.makeText(
                            EditPass.this,
                            Z_Farsi.Convert("رمز عبور قبلی صحیح نیست"));
                else if (pass.getText().length() < 5)
                    MyToast.makeText(
                            EditPass.this,
                            Z_Farsi.Convert("رمز عبور جدید نمیتواند کمتر از 5 کارکتر باشد"));
                else
                    new postdata().execute();
            }
        });
    }

    private void declare() {
        typeface = Typeface.createFromAsset(getAssets(), "yekan.ttf");
        // Mode 0 is private. This store supplies "uid" for the request and receives the value
        // returned by the server under "p".
        settings = getSharedPreferences("settings", 0);
        TextView tvpass = (TextView) findViewById(R.id.tvpass);
        tvpass.setTypeface(typeface);
        tvpass.setText("رمز عبور جدید :");
        TextView tvcurpass = (TextView) findViewById(R.id.tvcurpass);
        tvcurpass.setTypeface(typeface);
        tvcurpass.setText("رمز عبور قبلی :");
        pass = (EditText) findViewById(R.id.pass);
        curpass = (EditText) findViewById(R.id.currentpass);
        submit = (Button) findViewById(R.id.button1);
        submit.setTypeface(typeface);
        submit.setText(Z_Farsi.Convert("تغییر کلمه عبور"));
    }

    private void actionbar() {
        ActionBar actionBar = getSupportActionBar();

        // Inflate the custom action bar view
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; it is attached to the bar later through setCustomView.
        View mCustomView = inflater.inflate(R.layout.actionbar, null);

        ImageView nDrawer = (ImageView) mCustomView
                .findViewById(R.id.imageView4);
        // Both this icon and the logo below open the drawer through DrawerActivity's static
        // open().
        nDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerActivity.open();
            }
        });
        ImageView imglogo = (ImageView) mCustomView.findViewById(R.id.imglogo);
        imglogo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DrawerActivity.open();
            }
        });
        ImageView imgding = (ImageView) mCustomView.findViewById(R.id.imgding);
        imgding.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                F.ding(EditPass.this);
            }
        });

        TextView tvtitle = (TextView) mCustomView.findViewById(R.id.textVieww1);
        tvtitle.setVisibility(View.VISIBLE);
        tvtitle.setTypeface(typeface);
        tvtitle.setText(Z_Farsi.Convert("تغییر رمز عبور"));
        actionBar.setCustomView(mCustomView);
        // Custom view display must be enabled, or the inflated view set above is not shown.
        actionBar.setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        actionBar.setDisplayShowTitleEnabled(false);

        // Showing back button in the actionbar
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means that leaving this screen closes it, so coming back starts with
        // empty fields.
        finish();
    }

    private class postdata extends AsyncTask<String, String, String> {

        /**
         * Set only when the request throws. onPostExecute uses it to tell a failed request apart
         * from an empty reply.
         */
        Boolean goterr = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(EditPass.this);
            pDialog.setMessage(Z_Farsi.Convert("در حال ارسال اطلاعات"));
            pDialog.setCancelable(true);
            pDialog.show();

        }

        @Override
        protected String doInBackground(
                String... params) {
            // Stays empty for any status other than 200, or when the entity is null. An empty
            // result matches no branch in onPostExecute, so nothing is shown.
            String responseBody = "";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://service.example/getEditPass.php");
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
                        1);
                nameValuePairs.add(new BasicNameValuePair("pass", pass.getText()
                        .toString()));
                // If no "uid" was ever stored, an empty id is sent.
                nameValuePairs.add(new BasicNameValuePair("id", settings.getString(
                        "uid", "")));
                nameValuePairs.add(new BasicNameValuePair("p", curpass.getText().toString()));
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(
                        nameValuePairs, "UTF-8");
                httppost.setEntity(urlEncodedFormEntity);
                HttpResponse response = httpclient.execute(httppost);
                int responseCode = response.getStatusLine().getStatusCode();
                // Only HTTP 200 reads the body; every other status falls through with responseBody
                // still "".
                switch (responseCode) {
                    case HttpStatus.SC_OK:
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            responseBody = EntityUtils.toString(entity);
                        }
                        break;
                }
            } catch (Exception e) {
                // Any exception, whether from the network, the encoding or reading the entity, is
                // caught here and reported later as a generic error toast.
                goterr = true;
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (pDialog.isShowing() && pDialog != null) {
                pDialog.dismiss();
            }

            // Handles a completed request: "noUser" means the current password was rejected, and a
            // longer reply counts as success.
            if (!goterr && !isCancelled()) {
                if (result.equals("noUser")) {
                    MyToast.makeText(
                            EditPass.this,
                            Z_Farsi.Convert("رمز عبور قبلی صحیح نیست"));
                } else if (result.length() > 3) {

                    SharedPreferences.Editor pref = settings.edit();
                    // The reply body itself is stored as "p", replacing any previous value.
                    // commit() writes synchronously on the UI thread.
                    pref.putString("p", result);
                    pref.commit();
                    MyToast.makeText(
                            EditPass.this,
                            Z_Farsi.Convert("رمز عبور با موفقت تغییر کرد"));

                    // Opens Profiles and finishes this screen, so Back does not return to the
                    // form.
                    startActivity(new Intent(EditPass.this, Profiles.class));
                    finish();
                }
            } else if (goterr) {
                MyToast.makeText(
                        EditPass.this,
                        Z_Farsi.Convert(
                                "اشکالی به وجود آمده است . مجددا سعی کنید"));
            }
        }
    }
}
