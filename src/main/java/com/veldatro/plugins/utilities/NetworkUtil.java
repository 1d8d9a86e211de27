/*
 * Performs fire-and-forget network work off the calling thread. sendGetRequestToURL issues an
 * HTTPS GET that trusts only what getSSLSocketFactory builds from a certificate bundled as an app
 * asset, and then logs the reply. downloadFileFromURL streams a URL's bytes into a local file on
 * the AsyncTask executor. Neither method hands a result back to the caller: failures are only
 * printed, and both return before the network work starts.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Extends RGPluginsLog, which lets the inherited TAG constant be used here without qualification.
 */
public final class NetworkUtil extends RGPluginsLog
{


	public static void sendGetRequestToURL(final String urlString,final Context context)
	{
		RGPluginsLog.importantLog(TAG,"Request Url: "+urlString);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpsURLConnection urlConnection = null;
				BufferedInputStream bis = null;

				try {

					// The cast requires an https URL; any other scheme throws ClassCastException,
					// which the catch below only prints.
					urlConnection = (HttpsURLConnection) new URL(urlString).openConnection();
					// If getSSLSocketFactory returned null, HttpsURLConnection rejects it with
					// IllegalArgumentException and the request is abandoned.
					urlConnection.setSSLSocketFactory(getSSLSocketFactory(context));

					bis = new BufferedInputStream(urlConnection.getInputStream());
					String serverResponse = Util.readDataFromInputStream(bis);
					// Goes through RGPluginsLog.d, so the reply is logged only while isDebug is
					// true.
					RGPluginsLog.d(TAG,"Server Response: "+serverResponse);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					Util.closeStream(bis);
				}
			}
		});

		thread.start();

	}

	public static boolean downloadFileFromURL(final String urlString,final String destPath) {
		// Uses the platform's default URL handling and TLS trust, not the pinned factory.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				final int BUFFER_SIZE = 4096;

				InputStream inputStream = null;
				FileOutputStream outputStream = null;

				try {
					Util.createFile(destPath);
					outputStream = new FileOutputStream(destPath);

					inputStream = new URL(urlString).openStream();
					int bytesRead = -1;
					byte[] buffer = new byte[BUFFER_SIZE];
					// read returns -1 at end of stream, which ends the loop; each chunk of up to
					// 4096 bytes is written as soon as it is read.
					while ((bytesRead = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, bytesRead);
					}
				} catch (IOException e) {
					System.err.printf("Failed while reading bytes from");
					e.printStackTrace();
				}finally {
					Util.closeStream(inputStream);
					Util.closeStream(outputStream);
				}

			}
		});
		// Returned as soon as the task is queued, so true says nothing about whether the download
		// succeeded.
		return true;
	}

	/**
	 * Builds a TLS factory that trusts only the certificate in the veldatro.crt asset, not
	 * the system CAs. Returns null on any failure.
	 */
	public static SSLSocketFactory getSSLSocketFactory(Context context) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream  caInput = new BufferedInputStream(context.getAssets().open("veldatro.crt"));
			Certificate ca;
			try {
				ca = cf.generateCertificate(caInput);
				System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
			} finally {
				caInput.close();
			}
			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with null initialises an empty store; calling setCertificateEntry on an
			// unloaded store throws KeyStoreException.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			return sslContext.getSocketFactory();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}


}
