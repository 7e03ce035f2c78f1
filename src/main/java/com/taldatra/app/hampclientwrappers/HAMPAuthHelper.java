/*
 * Holds one shared connection to the authentication service: a Thrift binary protocol over a
 * framed TCP socket to port 8085. The host comes from default shared preferences, with a fixed
 * fallback. Before connecting, init copies the bundled truststore resource to truststore.bks in
 * the app files directory. The private constructor connects at once only off the main thread;
 * otherwise getAuthClient connects on first use.
 */
package com.taldatra.app.hampclientwrappers;

import android.os.Looper;

import com.taldatra.app.R;
import com.taldatra.app.activity.MyApplication;
import com.taldatra.app.util.Constants;
import com.taldatra.app.util.SP;
import com.taldatra.hamp.authentication.Authentication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class HAMPAuthHelper
{

	/**
	 * 1000 * 120 = 120,000 ms, a two-minute socket timeout.
	 */
	private static final int SOCKET_TIMEOUT = 1000 * 120;
	/**
	 * 64 * 1024 * 1024 = 67,108,864 bytes, the largest frame the framed transport accepts.
	 */
	private static final int MAX_FRAMED_TRANSPORT_SIZE = 64 * 1024 * 1024;

	/**
	 * Stays null until init succeeds; getAuthClient uses that to trigger a connection.
	 */
	private Authentication.Client mAuthClient;

	private static HAMPAuthHelper INSTANCE = null;

	/**
	 * On a worker thread, the first call also connects, so it can throw TTransportException.
	 */
	public static HAMPAuthHelper getInstance() throws TTransportException
	{
		if (INSTANCE == null)
		{
			INSTANCE = new HAMPAuthHelper();
		}

		return INSTANCE;
	}

	/**
	 * Copies in 1 KiB chunks until read returns -1; leaves both streams open.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}


	/**
	 * Reached with a null client when the instance was created on the main thread, so the caller
	 * must not be on the main thread.
	 */
	public Authentication.Client getAuthClient() throws TTransportException
	{
		if (mAuthClient == null)
		{
			init();
		}
		return mAuthClient;
	}

	private HAMPAuthHelper() throws TTransportException
	{
		// network access is not allowed on the main thread; defer to getAuthClient()
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			init();
		}
	}

	/**
	 * Every call rewrites truststore.bks and opens a new socket, replacing any earlier client.
	 */
	public void init() throws TTransportException
    {
	    InputStream in = MyApplication.getInstance().getResources().openRawResource(R.raw.truststore);

	    // copy the file from /res/raw to a regular file location
	    File outFile = new File(MyApplication.getInstance().getFilesDir(), "truststore.bks");
	    // A copy failure is only printed; the connection is still attempted.
	    try
	    {
		    OutputStream out = new FileOutputStream(outFile);
		    copyFile(in, out);
		    in.close();
		    out.flush();
		    out.close();
	    }
	    catch (IOException e)
	    {
		    e.printStackTrace();
	    }

	    // The port is 8085 on every path.
	    int port = 8085;

	    if (!"prod".equals("dev") && "prod".equals("prod"))
	    {
		    port = 8085;
	    }

	    // Create the HAMP client
	    TTransport transport = new TSocket(SP.getDef().getString(Constants.HAMP_HOST, "api.trailservice.example"),port, SOCKET_TIMEOUT);
	    // The socket is opened before it is wrapped; if this throws, mAuthClient keeps its
	    // previous value.
	    transport.open();

	    transport = new TFramedTransport(transport, MAX_FRAMED_TRANSPORT_SIZE);
	    final TBinaryProtocol protocol = new TBinaryProtocol(transport);
	    mAuthClient = new Authentication.Client(protocol);
    }

}
