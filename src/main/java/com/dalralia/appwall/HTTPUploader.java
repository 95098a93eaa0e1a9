/*
 * Sends one file as the single "file" part of a multipart/form-data POST and returns the response
 * body as UTF-8 text. upload writes the part header, streams the file through copy, and writes the
 * closing delimiter. It closes the request stream before it reads the answer, because reading is
 * what completes the exchange. Both streams are closed in finally blocks, and the connection is
 * always disconnected, even when an exception is thrown on the way.
 */
package com.dalralia.appwall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTPUploader. Uploads a file to a web server by a multipart/form-data POST.
 */
public class HTTPUploader {

	/**
	 * The same fixed boundary appears in the Content-Type header and as both delimiters in the
	 * body, so all three have to agree.
	 */
	private static final String BOUNDARY = "----AppWallBoundary";
	private static final String CRLF = "\r\n";

	/**
	 * Uploads a file.
	 * @param url Address of the upload script.
	 * @param file File to upload.
	 * @param fileName Name under which the file is sent.
	 * @return The server's answer.
	 * @throws Exception Exception on any I/O failure.
	 */
	public static String upload( String url, File file, String fileName ) throws Exception {
		HttpURLConnection conn = ( HttpURLConnection ) new URL( url ).openConnection( );
		try {
			conn.setDoOutput( true );
			conn.setRequestMethod( "POST" );
			conn.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + BOUNDARY );
			
			OutputStream out = conn.getOutputStream( );
			// The part header ends in a blank line (two CRLFs), and the file's raw bytes begin
			// right after it.
			out.write( ( "--" + BOUNDARY + CRLF + 
					"Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + CRLF + 
					"Content-Type: application/octet-stream" + CRLF + CRLF ).getBytes( "UTF-8" ) );
			InputStream in = new FileInputStream( file );
			try {
				copy( in, out );
			} finally {
				in.close( );
			}
			// The leading CRLF belongs to the closing delimiter, not to the file, so the receiver
			// strips it from the content; the trailing "--" marks the last part.
			out.write( ( CRLF + "--" + BOUNDARY + "--" + CRLF ).getBytes( "UTF-8" ) );
			// The request body has to be complete and closed before getInputStream reads the
			// status and the body.
			out.close( );
			
			// getInputStream throws for an error status, so only a real answer is returned.
			ByteArrayOutputStream response = new ByteArrayOutputStream( );
			InputStream body = conn.getInputStream( );
			try {
				copy( body, response );
			} finally {
				body.close( );
			}
			return response.toString( "UTF-8" );
		} finally {
			conn.disconnect( );
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1; it closes neither stream, so callers own both.
	 */
	private static void copy( InputStream in, OutputStream out ) throws Exception {
		byte[] buffer = new byte[ 8192 ];
		int read;
		while( ( read = in.read( buffer ) ) != -1 ) {
			out.write( buffer, 0, read );
		}
	}
}
