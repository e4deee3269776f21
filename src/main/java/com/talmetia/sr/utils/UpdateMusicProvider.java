package com.talmetia.sr.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.talmetia.sr.model.MusicProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

public class UpdateMusicProvider {
	
	private static final String TAG = "SRApp.UpdateMusic";
	
	private MusicProvider mMusicProvider;
	private String mSHOUTcast7Info;
	private String mSHOUTcast7InfoNew;
	private String mSHOUTcastSiteInfo;
	private boolean mSuccessInDWNewData;
	private SongTitlePreparedListener mSongTitlePreparedListener;
	private ExtraInfoPreparedListener mExtraInfoPreparedListener;
	private CoverImagePreparedlistener mCoverImagePreparedlistener;
	
	// Implement what you want with it in caller class separately.
	public interface SongTitlePreparedListener {
		public void onSongTitlePrepared();
	}

	// Implement what you want with it in caller class separately.
	public interface ExtraInfoPreparedListener {
		public void onExtraInfoPrepared();
	}
	
	public interface CoverImagePreparedlistener {
		public void onCoverImagePrepared();
	}
	
	public UpdateMusicProvider(MusicProvider musicProvider,
			SongTitlePreparedListener songTitlePreparedListener) {
		mMusicProvider = musicProvider;
		mSongTitlePreparedListener = songTitlePreparedListener;
		// Domain and port are extracted only when the stream address is already set and no domain
		// was stored before, so they are parsed once per process.
		if ( (mMusicProvider.getStreamAddress() != null) ) {
			if (mMusicProvider.getSHOUTcastDomain() == null) {
				// We have to extract SHOUTcast domain and port.
				Pattern p = Pattern.compile("http://(.*?):(.*?)/",
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
				Matcher m = p.matcher(mMusicProvider.getStreamAddress());
				if (m.find()) {
					mMusicProvider.setSHOUTcastDomain(m.group(1));
					mMusicProvider.setSHOUTcastPort(m.group(2));
				} else {
					Log.d(TAG, "Can't extract domain and port from stream address");
				}
			}
			
		}
		else {
			Log.d(TAG, "You should set a streaming address first");
		}
	}
	
	private boolean parseResponse(String response) {
		
		boolean currentSongTitleChanged = false;
		
		// Version 1 returns seven comma-separated fields in the body; the title is taken from the
		// seventh. Any other version, including 0, is parsed as the version 2 XML form.
		if (mMusicProvider.getSHOUTcastVersion() == 1) { // SHOUTcast server v 1.
			Pattern p = Pattern.compile("</head><body>(.*?),(.*?),(.*?),(.*?),(.*?),(.*?),(.*?)</body></html>",
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher m = p.matcher(response);
			if (m.find()) {
				// A comma inside the title would shift the groups, since each of the first six
				// groups stops at the first comma.
				if (!mMusicProvider.getCurrentSongTitle().equals(m.group(7))) {
					currentSongTitleChanged = true;
					try {
						// Round-trip the title through UTF-8 bytes.
						byte[] u = m.group(7).getBytes("UTF-8");
						mMusicProvider.setCurrentSongTitle( new String (u, "utf-8") );
					} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
				}
			}
		}
		else { // SHOUTcast server v 2.
			Pattern p = Pattern.compile("<SONGTITLE>(.*?)</SONGTITLE>",
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher m = p.matcher(response);
			if( m.find() ) {
				// An empty title is stored (as the placeholder) but does not trigger a cover
				// lookup or report a change.
				if (m.group(1).isEmpty()) {
					mMusicProvider.setCurrentSongTitle(m.group(1));
				} else if (!mMusicProvider.getCurrentSongTitle().equals(m.group(1))) {
					mMusicProvider.setCurrentSongTitle(m.group(1));
					// Let's try to get the Album Cover if we have an actual Song Title.
					getAlbumCover();
					currentSongTitleChanged = true;
				}
			}
		}
		
		return currentSongTitleChanged;
	}
	
	
	public class GetNewData extends Thread {
		public void run() { 
			super.run(); 
			// The listener is notified after every attempt, whether or not the fetch succeeded or
			// the title changed.
			mSuccessInDWNewData = getData(); // Get the new data.
			mSongTitlePreparedListener.onSongTitlePrepared(); // Signal the changed data. 
		} 
	}
	

	@SuppressLint("NewApi")
	private boolean isCyrillicCharacter(char i) {
		
		// The extended Cyrillic blocks are only checked at API level 19 or higher.
		boolean versionBelow19 = (Build.VERSION.SDK_INT < 19);
		Character.UnicodeBlock current = Character.UnicodeBlock.of(i);
		
		return ((current.equals(Character.UnicodeBlock.CYRILLIC))  ||
				(current.equals(Character.UnicodeBlock.CYRILLIC_SUPPLEMENTARY))	||
				( !versionBelow19 && 
					( (current.equals(Character.UnicodeBlock.CYRILLIC_EXTENDED_A)) ||
					  (current.equals(Character.UnicodeBlock.CYRILLIC_EXTENDED_B))
				)));
		
	}
	
	public boolean getAlbumCover() {
		mMusicProvider.setAlbumCoverDetailsURL("");
		mMusicProvider.setAlbumCoverImageURL("");
		// Getting album cover details page Url.
		String AWSAccessKeyId = "YOUR_AWS_ACCESS_KEY_ID";
		String AssociateTag = "YOUR_ASSOCIATE_TAG";
		String secretKey = "YOUR_AWS_SECRET_KEY";
		String ItemPage = "1";
		String Keywords = mMusicProvider.getCurrentSongTitle();
		String Operation = "ItemSearch";
		String ResponseGroup = "Medium%2COffers";
		String SearchIndex = "Music";
		String Service = "AWSECommerceService";
		String Signature = "";
		String Timestamp = "";
		String Version = "2011-08-01";
		String Get = "GET\n";
		String Host = "ecs.amazonaws.com\n";
		String Path = "/onca/xml\n";
		
		// Cleaning up Keywords. 
		Keywords = Keywords.replaceAll("[^A-Za-z0-9]", " ");
		Keywords = Keywords.toLowerCase(); 
		// Closing Duplicate Spaces. 
		while(Keywords.contains("  ")){
			// Removing duplicate spaces. 
			Keywords = Keywords.replace("  ", " "); 
		}
		Keywords = Keywords.replace(" ", "%20");
		
		// Setting up Timestamp. 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");		// Example: 2012-10-16T03:27:26Z
		// The timestamp must be in UTC to match the literal 'Z' suffix.
		sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
		Timestamp = sdf.format(new Date());
		
		// Create the start of the text to sign.
		String signPrefix = "";
		// The string to sign is method, host and path each on its own line, followed by the query
		// string.
		signPrefix = Get + Host + Path;
		String s = "";
		// Adding all the args. 
		s += "AWSAccessKeyId=" + AWSAccessKeyId + "&";
		s += "AssociateTag=" + AssociateTag + "&";
		s += "ItemPage=" + ItemPage + "&";
		s += "Keywords=" + Keywords + "&";
		s += "Operation=" + Operation + "&";
		s += "ResponseGroup=" + ResponseGroup + "&";
		s += "SearchIndex=" + SearchIndex + "&";
		s += "Service=" + Service + "&";
		s += "Timestamp=" + Timestamp;
		s += "&Version=" + Version;
		// Replacing the , with %2C. 
		s = s.replace(",", "%2C");
		s = s.replace(":", "%3A");
		// Creating sign for the url. 
		try {
			String toSign = (signPrefix + s);

			Mac mac = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret = new SecretKeySpec(secretKey.getBytes(), "HmacSHA256");
			mac.init(secret);
			byte[] digest = mac.doFinal(toSign.getBytes());
			byte[] out = Base64.encode(digest, Base64.NO_WRAP);
			String base64Sha256 = new String(out);
			try {
				Signature = URLEncoder.encode(base64Sha256);
			} catch (Exception e) { return false; }
		} catch (Exception e) { return false; }
		
		// The signature is appended after signing and is not part of the signed text.
		s += "&Signature=" + Signature;
		
		// Now getting the Details Page URLs. 
		
        HttpClient httpClient = new DefaultHttpClient();
        // Follow the JVM's proxy settings (http.proxyHost, http.proxyPort).
        ((DefaultHttpClient) httpClient).setRoutePlanner(new ProxySelectorRoutePlanner(
        		httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
        HttpGet httpGet = new HttpGet();
        try {
            httpGet.setURI(new URI("http://ecs.amazonaws.com/onca/xml?" + s));

            HttpResponse response = httpClient.execute(httpGet);
            BufferedReader rd = new BufferedReader(
            		new InputStreamReader(response.getEntity().getContent()));
  
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = rd.readLine()) != null) {
                sb.append(line + NL);
            }
            rd.close();	// Closing the incoming stream.
            
            String response2 = sb.toString();
            
            // Let's parse the resultset.
            if ( response2.contains("<Code>AWS.ECommerceService.NoExactMatches</Code>") ){
            	// No Matches Found. Letting the calling function know. 
            	return false;
            }
            else { 
            	// We have at least one match. 
                // First we will take and parse from <Item> to </Item> 
    			Pattern p = Pattern.compile("<Item>(.*?)</Item>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE); 
    			Matcher m = p.matcher(response2); 
    			if(m.find()){ 
    				// We found something. After the first parse we have an XML-like thing. 
    				String x = m.group(1); 
    				
    				// Now we will get the DetailPageURL and the inside of the MediumImage. 
    				p = Pattern.compile("<DetailPageURL>(.*?)</DetailPageURL>(.*?)<MediumImage>(.*?)</MediumImage>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE); 
    				m = p.matcher(x);  
    				if(m.find()){ 
    					// We found the page URL. 
    					mMusicProvider.setAlbumCoverDetailsURL(m.group(1));
       					// We found the MediumImage URL. 
    					p = Pattern.compile("<URL>(.*?)</URL>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    					m= p.matcher(m.group(3));  
    					if(m.find()){
    						mMusicProvider.setAlbumCoverImageURL(m.group(1));
    					}
    				} 
    			}
           	}
            
            // Resultset parsing finished here. 
            
        } catch (Exception e) {
        	return false;
        } finally {
        	httpClient.getConnectionManager().shutdown();
        }
        
		return true;
	} // End getAlbumCover function.
	
	public boolean getData() {
		// Returned only when an exception occurs, so a failed fetch reports no title change.
		boolean currentSongTitleChanged = false;
		
		try {
			// Version 0 means unknown: the version 2 stats path is probed first, and a reply
			// containing "Invalid resource" marks the server as version 1.
			if (mMusicProvider.getSHOUTcastVersion() == 0) {
				// Best try to auto-determine the SHOUTcast 
				// server version to be communicated with.
				InetAddress serverAddr = InetAddress.getByName(mMusicProvider.getSHOUTcastDomain());
				Socket socket = new Socket(serverAddr,
						Integer.parseInt(mMusicProvider.getSHOUTcastPort()));
				PrintWriter out = new PrintWriter(
					new BufferedWriter( new OutputStreamWriter(socket.getOutputStream())), true);
				// Request sent with a browser User-Agent.
				out.println("GET /stats?sid=1 HTTP/1.0\r\n"
						+ "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.68 Safari/534.24\r\n"
						+ "\r\n");
				
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String str = "";
				// Try to get data from server.
				String inputLine = in.readLine();
				// The first line is appended even if null, which adds the text "null" to the
				// response.
				str += inputLine;
				while( (inputLine = in.readLine()) != null) {
					str += inputLine;
				}
				
				in.close();
				socket.close();
				
				// Trying to see if we are dealing with "old style" SHOUTcast server.
				if (!str.contains("Invalid resource")) {
					// Setting SHOUTcast version to 2.
					mMusicProvider.setSHOUTcastVersion(2);
					return parseResponse(str);
				}
				else { // We have an old style SHOUTcast server. We are not sure which version is.
					// After detecting version 1 the code falls through and opens a second
					// connection for the 7.html page.
					mMusicProvider.setSHOUTcastVersion(1);
				}
			} // Done trying to auto-determine the SHOUTcast server version.
			
			// Doing now the actual data fetching.
			InetAddress serverAddr = InetAddress.getByName(mMusicProvider.getSHOUTcastDomain());
			Socket socket = new Socket(serverAddr,
					Integer.parseInt(mMusicProvider.getSHOUTcastPort()));
			PrintWriter out = new PrintWriter(
					new BufferedWriter( new OutputStreamWriter(socket.getOutputStream())), true);
			// Request sent with a browser User-Agent.
			if (mMusicProvider.getSHOUTcastVersion() == 1) {
				out.println("GET /7.html HTTP/1.0\r\n"
						+ "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.68 Safari/534.24\r\n"
						+ "\r\n");
			}
			else { out.println("GET /stats?sid=1 HTTP/1.0\r\n"
					+ "User-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.68 Safari/534.24\r\n"
					+ "\r\n");
			}
			BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), "Windows-1251"));
			// Try to get data from server.
			String str = "";
			String readedData = "";
			while( (readedData = in.readLine()) != null) {
				str += readedData;
			}
			
			out.close();
			in.close();
			socket.close();
			
			return parseResponse(str);
						
		}
		catch (Exception e) { 
			Log.d(TAG, String.valueOf(e.getMessage()));
		}
		
		return currentSongTitleChanged;
	}
	
} // End main class.
