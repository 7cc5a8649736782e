/*
 * Builds and runs one HTTP call with OkHttp and keeps its outcome. Callers queue query parameters
 * with AddParam, headers with AddHeader and, for POST, a JSON body with setJSON. Execute then
 * joins the base URL with chainParameters, sends the call through executeRequest and waits for it.
 * It stores the status code, status message and body text, which the getters return afterward. The
 * call blocks, so it has to run off the Android main thread, as the background tasks in this
 * package do.
 */
package it.csystem.android.pess.elios.push;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.client.ClientProtocolException;

public class PessRestClient {
	public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
	
	private String url;
 
	/**
	 * Kept in insertion order; duplicate names are allowed and each becomes its own query pair.
	 */
	private List<Pair<String, String>> params = new ArrayList<Pair <String, String>>();
	private ArrayList <Pair<String, String>> headers = new ArrayList <Pair<String, String>>();
	
	private String m_sJSONData = "";
	private boolean m_bIsJSONParam;
 
	/**
	 * These stay 0 and null until a call completes, and a failed call leaves the previous values
	 * in place.
	 */
	private int responseCode;
	private String message;
	private String response;

	public String getResponse() { return response; }
	public String getErrorMessage() { return message; }
	public int getResponseCode() { return responseCode; }
 
 
	public PessRestClient(String url) { this.url = url; }
 
	public void AddParam(String name, String value) { params.add(new Pair<String, String>(name, value)); }
	public void AddHeader(String name, String value) { headers.add(new Pair<>(name, value)); }
	/**
	 * Marks the body as JSON. POST attaches it only when the text is non-empty; otherwise it posts
	 * an empty body.
	 */
	public void setJSON(String sData) { m_bIsJSONParam = true; m_sJSONData = sData; }

	/**
	 * Parameters always go into the URL query string, for POST as well as GET. Any method other
	 * than GET and POST returns without sending anything.
	 */
	public void Execute(PessRequestMethod method) throws Exception {
		switch(method) {
			case GET: {
				String combinedParams = chainParameters();
				Request.Builder requestBuilder = new Request.Builder();
				requestBuilder.url(url + combinedParams);
				for (Pair<String, String> header : headers)	{
					requestBuilder.addHeader(header.first, header.second);
				}
				executeRequest(requestBuilder.build());
				break;
			}
			case POST:
				String combinedParams = chainParameters();
				Request.Builder requestBuilder = new Request.Builder();
				requestBuilder.url(url + combinedParams);
				for (Pair<String, String> header : headers)	{
					requestBuilder.addHeader(header.first, header.second);
				}
				if (m_bIsJSONParam && !m_sJSONData.isEmpty())
					requestBuilder.post(RequestBody.create(m_sJSONData, JSON));
				else
					requestBuilder.post(RequestBody.create("", null));
				executeRequest(requestBuilder.build());
				break;
			default:
				break;
		}
	}
	
	/**
	 * Example: params (id, "7") and (q, "a b") give "?id=7&q=a+b", because values are URL-encoded
	 * as UTF-8 and names are not. With no params the result is "", so the base URL is used
	 * unchanged.
	 */
	private String chainParameters() throws UnsupportedEncodingException {
		String combinedParams = "";
		if(!params.isEmpty())	{
			combinedParams += "?";

			for(Pair<String, String> p : params) {
				String paramString = p.first + "=" + URLEncoder.encode(p.second, "UTF-8");
				// Right after the leading "?" the length is 1, so only the first pair is added
				// without a "&".
				if(combinedParams.length() > 1)
					combinedParams  +=  "&" + paramString;
				else
					combinedParams += paramString;
			}
		}
		return combinedParams;
	}
	
	private void executeRequest(Request request) {
		// A new client is built for every call.
		OkHttpClient client = new OkHttpClient();
		
		try (Response response = client.newCall(request).execute())
		{
			responseCode = response.code();
			message = response.message();
			// Reads the whole body as text. The try-with-resources block closes the response
			// afterward.
			this.response = response.body().string();
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
 
	  /**
	   * Reads the stream line by line and ends every line with "\n", then closes the stream. A
	   * read error returns whatever was read before it.
	   */
	  private static String convertStreamToString(InputStream is) {
		    
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	        StringBuilder sb = new StringBuilder();
	        String line;
	        try {
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        return sb.toString();
	    }

}
