/*
 * Sends form POSTs, query-string GETs and file downloads through one Apache HttpClient that is
 * built once in the constructor. Each request method sets the user agent when a GarbevanController
 * instance exists, executes the request and reads the body with entityToString. Any status other
 * than 200 becomes an HttpFailureException carrying the status and the body text. Transport and
 * other errors are wrapped in the same exception type with the original as its cause. The client
 * and its params are shared by every request made through one instance, so a user agent set for
 * one request stays set for the next.
 */
package com.garbevan.api.networklmpl.http;

import android.net.Uri;

import com.garbevan.InternalSettings;
import com.garbevan.GarbevanController;
import com.garbevan.api.util.ByteArrayPool;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.message.HeaderGroup;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HTTPService {

    /**
     * Created once in the constructor and reused for every request; the user agent is written into
     * its params before each request.
     */
    private HttpClient  httpClient;

    public HTTPService() {
        // Registers both schemes on their default ports, 80 for plain and 443 for TLS connections.
        SchemeRegistry schreg = new SchemeRegistry();
        schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        HttpParams params = new BasicHttpParams();
        // Uses a 1024-byte socket buffer and disables Nagle's algorithm, so small requests are
        // sent without delay.
        HttpConnectionParams.setSocketBufferSize(params, 1024);
        HttpConnectionParams.setTcpNoDelay(params, true);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        HttpClientParams.setCookiePolicy(params, CookiePolicy.RFC_2965);

        // The thread-safe connection manager lets several threads call execute on the shared
        // client at the same time.
        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, schreg);
        httpClient = new DefaultHttpClient(connManager, params);
    }

    public URI createURI(String uri, List<BasicNameValuePair> params) {
        StringBuffer createdURI = new StringBuffer(uri == null ? "" : uri);
        if (params != null && !params.isEmpty()) {
            createdURI.append('?');
            for (NameValuePair pair : params) {
                createdURI.append(Uri.encode(pair.getName())).append("=")
                          .append(Uri.encode(pair.getValue())).append('&');
            }
            // Removes the '&' left after the last pair.
            createdURI.deleteCharAt(createdURI.length() - 1);
        }

        URI result = null;
        try {
            // On a syntax error the stack trace is printed and null is returned rather than
            // throwing.
            result = new URI(createdURI.toString());
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Only exactly 200 counts as success, so callers treat 201 or 204 as failures too.
     */
    public boolean isResponseOK(HttpResponse response) {
        return response.getStatusLine().getStatusCode() == 200;
    }

    /**
     * @param url               e.g. "http://example.com/"
     * @param params            parameters for POST method.
     * @param headers           additional request headers, or null.
     *
     * @return String  response of server if succeed.
     * @throws HttpFailureException if the request fails or the status is not 200.
     */
    public String postRequestWithUrl(String url, List<BasicNameValuePair> params, HeaderGroup headers) throws HttpFailureException {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {

        }
        HttpPost httpPost = new HttpPost(uri);
        try {
            if (params != null) {
                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            }
            if (headers != null) {
            	httpPost.setHeaders(headers.getAllHeaders());
            }
            // Turns off Expect: 100-continue, so the body goes out without waiting for an interim
            // reply from the server.
            httpPost.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            if (LogFilter.HTTP_REQUEST.IsEnabled()) {
                PNLog.i(LogFilter.HTTP_REQUEST, httpPost.getURI().toString() + "?"
                        + EntityUtils.toString(httpPost.getEntity()));
            }
            if (GarbevanController.getInstance() != null){
            	// Skipped when there is no controller instance, because getUserAgent dereferences
            	// it. The value stays in the shared client params.
            	httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent());
            }
            HttpResponse    response = httpClient.execute(httpPost);

            /*
             *  For logging
             */
            String contentString    = null;
            // The body is read even for error statuses, so the thrown exception can carry the
            // server's response text.
            HttpEntity  httpEntity = response.getEntity();
            if (httpEntity != null) {
                contentString  = entityToString(httpEntity);
                PNLog.i(LogFilter.HTTP_RESPONSE, contentString);
            }

            if (!isResponseOK(response)) {
                throw new HttpFailureException(response.getStatusLine().getStatusCode(), contentString);
            }

            return contentString;
        } catch (HttpFailureException e) {
            throw e;
        } catch (ClientProtocolException e) {
            PNLog.w("Request:" + url + ". ClientProtocolException. " + e.toString());
            e.printStackTrace();
            throw new HttpFailureException(e);
        } catch (IOException e) {
            PNLog.w("Request:" + url + ". IOException. " + e.toString());
            e.printStackTrace();
            throw new HttpFailureException(e);
        } catch (Exception e) {
        	PNLog.w("Request:" + url + ". Exception. " + e.getMessage());
        	e.printStackTrace();
        	throw new HttpFailureException(e);
        }
    }

    public String getRequestWithUrl(String url, List<BasicNameValuePair> params) throws HttpFailureException {
        return getRequestWithUrl(url, params, null);
    }

    /**
     * @param url               e.g. "http://example.com/"
     * @param params            parameters for GET method.
     * @param headers           additional request headers, or null.
     * @return String  response of server if succeed.
     * @throws HttpFailureException if the request fails or the status is not 200.
     */
    public String getRequestWithUrl(String url, List<BasicNameValuePair> params, HeaderGroup headers) throws HttpFailureException {
        // GET params travel in the query string built by createURI, not in a body.
        URI uri = createURI(url, params);
        HttpGet httpGet = new HttpGet(uri);
        if (headers != null) {
        	httpGet.setHeaders(headers.getAllHeaders());
        }

        try {
            PNLog.i(LogFilter.HTTP_REQUEST, httpGet.getURI().toString());
            if (GarbevanController.getInstance() != null){
            	httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, getUserAgent());
            }
            HttpResponse response = httpClient.execute(httpGet);

            /*
             *  For logging
             */
            String contentString = null;
            HttpEntity httpEntity = response.getEntity();
            if (httpEntity != null) {
                // A decoding error on a non-200 response is swallowed so the status check below
                // still runs; contentString then stays null. On a 200 response it fails the request.
                try {
                    contentString  = entityToString(httpEntity);
                } catch (Throwable t) {
                    t.printStackTrace();
                    if (isResponseOK(response)) {
                        throw new HttpFailureException(new Exception(t));
                    }
                }
                // contentString can still be null here when decoding failed on a non-200 response.
                PNLog.i(LogFilter.HTTP_RESPONSE, contentString);
            }

            if (!isResponseOK(response)) {
                throw new HttpFailureException(response.getStatusLine().getStatusCode(), contentString);
            }

            return contentString;
        } catch (HttpFailureException e) {
            PNLog.w(url + " is failed.");
            throw e;
        } catch (Exception e) {

            throw new HttpFailureException(e);
        }
    }

    /**
     * Joins the parts with spaces: "garbevan-android 10 <package> <gameVersion> <gameKey>
     * <osVersion>". This needs a non-null GarbevanController instance.
     */
    private String getUserAgent() {
        ArrayList<String> userAgents = new ArrayList<String>();
		userAgents.add("garbevan-android");
		userAgents.add(String.valueOf(10)); // Garbevan API version
		userAgents.add(InternalSettings.packageName);
		userAgents.add(GarbevanController.getInstance().getConfig().mGameVersion);
		userAgents.add(GarbevanController.getInstance().getConfig().getGameKey());
		userAgents.add(GarbevanController.getInstance().getConfig().getOSVersion());
		return StringUtil.join(userAgents, " ");
	}

	/**
	 * Saves a 200 response body to filePathString and returns the value of the response's
	 * Content-Type header.
	 */
	public String downloadFromUrlToFile(String url, String filePathString) throws HttpFailureException {
        try {
            URI uri = new URI(url);
            HttpGet httpGet  = new HttpGet(uri);

            PNLog.i(LogFilter.HTTP_REQUEST, httpGet.getURI().toString());
            HttpResponse response = httpClient.execute(httpGet);
            PNLog.i(LogFilter.HTTP_RESPONSE, response.getStatusLine().getReasonPhrase());

        	// On any status other than 200, the body is decoded into the exception and no file is
        	// written.
        	if (!isResponseOK(response)) {
                String contentString = null;
        		HttpEntity httpEntity = response.getEntity();
        		if (httpEntity != null) {
                    contentString = entityToString(httpEntity);
        		}
        		throw new HttpFailureException(response.getStatusLine().getStatusCode(), contentString);
        	}

            HttpEntity entity = response.getEntity();
            File filePath = new File(filePathString);
            // Creates any missing parent directories. A bare file name has no parent, so this call
            // fails, and the error surfaces as HttpFailureException.
            filePath.getParentFile().mkdirs();
            filePath.createNewFile();
            // Opening the stream truncates an existing file; it is closed in the finally block
            // even if writing fails.
            FileOutputStream out = new FileOutputStream(filePath);
            try {
                entity.writeTo(out);
            } finally {
                out.close();
            }

            // A response with no Content-Type header fails here, and that failure is also wrapped
            // as HttpFailureException.
            return entity.getContentType().getValue();
        } catch (HttpFailureException e) {
        	e.printStackTrace();
        	throw e;
        } catch (Exception e) {
            PNLog.e("exception:" + e.getMessage());
            throw new HttpFailureException(e);
        }
    }

    /**
     * Get the string of HTTP entity.
     * @param entity  instance of HttpEntity. (IMPORTANT: You can not use this entity instance for other network connection.)
     * @return String.
     */
    private String entityToString(HttpEntity entity) {
        // Decodes incrementally using the entity's declared charset, or HTTP's default when none
        // is declared. On an I/O error it throws an unchecked exception. The entity's stream is
        // always closed, and the entity is consumed when reading succeeds.
        StringBuilder result = new StringBuilder();
        /*
         * Decodes the content with two pooled byte arrays:
         * one as the input byte buffer and one as the output char buffer.
         */
        byte[] ba = ByteArrayPool.getByteArray();
        // A second pooled array backs the char buffer, while ba holds the raw bytes read from the
        // stream.
        byte[] ba2 = ByteArrayPool.getByteArray();
        ByteBuffer bbuf = ByteArrayPool.getByteBuffer(ba);
        CharBuffer cbuf = ByteArrayPool.getByteBuffer(ba2).asCharBuffer();

        // Falls back to HTTP's default content charset when the response declares none.
        String charset = EntityUtils.getContentCharSet(entity);
        if (null == charset) {
            charset = HTTP.DEFAULT_CONTENT_CHARSET;
        }

        // An unknown or illegal charset name makes Charset.forName throw an unchecked exception,
        // which is not caught in this method.
        CharsetDecoder decoder = Charset.forName(charset).newDecoder();
        InputStream instream = null;
        try {
            instream = entity.getContent();
            // Clears any decoder state before decoding starts.
            decoder.reset();
            int position = 0;
            int count;
            // Each read fills ba from position onward, up to the space still free in bbuf. After a
            // compact, position is the count of leftover bytes, so those bytes are not
            // overwritten.
            while ((count = instream.read(ba, position, bbuf.remaining())) != -1) {
                // Exposes all bytes held so far as the input for this step: leftovers from the
                // last step plus the bytes just read.
                bbuf.position(0).limit(position + count);
                cbuf.clear();
                // Passing endOfInput false lets the decoder stop before a multi-byte sequence that
                // is split across reads, instead of reporting it as malformed.
                decoder.decode(bbuf, cbuf, false);
                cbuf.flip();
                if (cbuf.remaining() > 0) {
                    result.append(cbuf);
                    cbuf.clear();
                }
                // Compact the remaining bytes in the buffer to the front and move
                // position so that future reads do not overwrite the remaining bytes.
                if (bbuf.remaining() > 0) {
                    bbuf.compact();
                } else {
                    bbuf.clear();
                }
                position = bbuf.position();
            }
            // After the loop, position is the count of undecoded bytes left over; flip makes
            // exactly those bytes the final input.
            bbuf.flip();
            // endOfInput true makes the decoder handle any bytes still unfinished, and flush then
            // emits chars it still holds.
            decoder.decode(bbuf, cbuf, true);
            cbuf.flip();
            result.append(cbuf);
            cbuf.clear();
            decoder.flush(cbuf);
            cbuf.flip();
            result.append(cbuf);
        } catch (IOException e) {
            PNLog.e(e);
            e.printStackTrace();
            // Wraps the I/O error unchecked, so callers see it as a RuntimeException.
            throw new RuntimeException(e);
        } finally {
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                    PNLog.e(e);
                    e.printStackTrace();
                }
            }

        }

        try {
            // Releases the entity's resources once the text has been read; a failure here is only
            // logged.
            entity.consumeContent();
        } catch (IOException e) {
            PNLog.e(e);
            e.printStackTrace();
        }
        // Both arrays go back to the pool, since the decoded text is already held in result.
        ByteArrayPool.putByteArray(ba2);
        ByteArrayPool.putByteArray(ba);
        return result.toString();
    }
}
