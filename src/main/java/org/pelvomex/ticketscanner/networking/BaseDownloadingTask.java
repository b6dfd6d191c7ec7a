/*
 * Downloads a URL to a local file in the background, and does no work when the destination file
 * already exists. Bytes go first into a sibling ".part" file, which is renamed to the destination
 * only after both streams are closed, so an interrupted download never sits at the final path.
 * Progress is published as a percentage when the server reports a content length. Errors are
 * printed, and the task returns null in every case.
 */
package org.pelvomex.ticketscanner.networking;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BaseDownloadingTask extends AsyncTask<String, Float, Object> {

	/**
	 * Counts downloads that got past the existence check, shared by every instance of the task.
	 */
	static int downloadsStarted = 0;
    
	@Override
	protected Object doInBackground(String... params) {
		// params[0] - url
		// params[1] - file destination path
		
		try {
			final File destFile = new File(params[1]);
			
			// An existing file at the destination counts as already downloaded, so nothing is
			// fetched.
			if (!destFile.exists()) {
				int f;
				HttpURLConnection con = null;
				
				int contLength = 0;
				
				File tempFile = new File(params[1] + ".part");
				// A leftover ".part" from an earlier attempt is replaced by a new empty file.
				if (tempFile.exists())
					tempFile.delete();
				tempFile.createNewFile();
				
				String url = params[0];
				// Protocol-relative URLs such as "//host/a.png" get an "http:" scheme so that URL
				// can parse them.
				if (url.startsWith("//"))
					url = "http:" + url;
				
				downloadsStarted++;
				
				con = (HttpURLConnection) new URL(url).openConnection();
				// follow up to 11 redirects
				for (f = 0; (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || 
						con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) && f++ <= 10; ) {
					
					String newUrl = con.getHeaderField("Location");
					
					con = (HttpURLConnection) new URL(newUrl).openConnection();
				}
				
				contLength = con.getContentLength();
				
				// download the file
				InputStream input = new BufferedInputStream(con.getInputStream());
				OutputStream output = new FileOutputStream(tempFile);
				
				byte data[] = new byte[1024];
				int total = 0;
				int count;
				try {
					while ((count = input.read(data)) > 0) {
						total += count;

						output.write(data, 0, count);
						// Example: 2048 of 8192 bytes read publishes 25.0.
						if (contLength > 0)
							this.publishProgress(total * 100f / contLength);
					}
				} finally {
					output.close();
					input.close();
				}
				
				tempFile.renameTo(new File(params[1]));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
}
