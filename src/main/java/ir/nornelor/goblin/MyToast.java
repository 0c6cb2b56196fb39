/*
 * Shows a long toast whose view is a right-aligned TextView with the yekan.ttf font, a rounded
 * background drawable, a resource-defined text size, padding and at least two lines.
 */
package ir.nornelor.goblin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

class MyToast {
    @SuppressLint("NewApi")
    public static void makeText(Context c, String message) {
        Typeface typeface = Typeface.createFromAsset(c.getAssets(), "yekan.ttf");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        Toast toast = Toast.makeText(c, message, Toast.LENGTH_LONG);
        TextView textView = new TextView(c);
        // setBackground exists only from Jelly Bean on, so older devices use
        // setBackgroundDrawable; the annotation suppresses the lint check for the newer call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            textView.setBackgroundDrawable(c.getResources().getDrawable(R.drawable.loadround));
        } else {
            textView.setBackground(c.getResources().getDrawable(R.drawable.loadround));
        }
        // getDimension already returns pixels, so the size is applied in pixel units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.getResources().getDimension(R.dimen.toast));
        textView.setTypeface(typeface);
        textView.setPadding(10, 10, 10, 10);
        textView.setText(message);
        textView.setMinLines(2);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.RIGHT);
        toast.setView(textView);
        toast.show();
    }
}
