package ir.nornelor.goblin;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/** Fetches a JSON reply. The body is kept one char per byte (ISO-8859-1); callers re-decode each field as UTF-8. */
public class Spots_tab1_json {
	public final static int GET = 1;

	public String makeServiceCall(String url, int method) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			return new String(EntityUtils.toByteArray(response.getEntity()), "ISO-8859-1");
		} catch (Exception e) {
			return null;
		}
	}
}
