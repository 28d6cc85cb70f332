package cz.jalnenia.apihandler.util;

import android.os.Build;
import android.util.Xml;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides helpful HTTPs functions.
 */
public final class Http
{
    /**
     * Runs once, on first use of this class, so the settings below are in place before any
     * connection from this class is opened.
     */
    static
    {
        /*
         * Disable usage of keep-alive only on Android versions older than 2.2.
         */
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO )
        {
            // This is a system property, so it affects every HttpURLConnection in the process, not
            // only those made here.
            System.setProperty( "http.keepAlive", "false" );
        }

        // This is a static default, so it applies to every HttpURLConnection created later in the
        // process.
        HttpURLConnection.setFollowRedirects( true );
    }

    /**
     * In milliseconds, used for both the connect and the read timeout. It is read only when a
     * connection is created, so changing it does not affect connections already returned.
     */
    private static int defaultTimeout = 10000;

    private Http()
    {
    }

    /**
     * Sets the default timeout for HTTP connections maded with {@link #httpGet(String)} and {@link #httpPost(String)}
     * methods. 
     *
     * @param   timeout
     *          Points to default timeout in millis.
     *
     */
    public static void setDefaultTimeout( int timeout )
    {
        // No range check here. 0 means no timeout, and a negative value makes setConnectTimeout
        // throw IllegalArgumentException on the next httpGet or httpPost.
        defaultTimeout = timeout;
    }

    /**
     * Creates and returns <tt>HttpURLConnection</tt> with specified URL and using GET method.
     *
     * @param   url
     *          Points to the URL that will be used for the request.
     *
     * @return  Returns <tt>HttpURLConnection</tt> instance that can be used to make the request.
     *
     * @throws IOException Thrown when error occurred while connection establishing.
     * @throws MalformedURLException Thrown when an invalid URL was specified.
     */
    public static HttpURLConnection httpGet( String url ) throws IOException, MalformedURLException
    {
        HttpURLConnection con = null;

        URL urlObject = new URL( url );
        // openConnection does not connect yet, so callers can still add headers. The cast assumes
        // an http or https URL; any other scheme fails with ClassCastException.
        con = (HttpURLConnection) urlObject.openConnection();
        con.setDoInput( true );
        con.setConnectTimeout( defaultTimeout );
        con.setReadTimeout( defaultTimeout );

        return con;
    }

    /**
     * <p>Creates and returns <tt>HttpURLConnection</tt> with specified URL and using POST method.</p>
     * <p>The POST content can be assigned by one of the {@link #postContent} or {@link #postParameters} methods.</p>
     *
     * @param   url
     *          Points to the URL that will be used for the request.
     *
     * @see #postContent
     * @see #postParameters
     *
     * @return  Returns <tt>HttpURLConnection</tt> instance that can be used to make the request.
     *
     * @throws IOException Thrown when error occurred while connection establishing.
     */
    public static HttpURLConnection httpPost( String url ) throws IOException
    {
        HttpURLConnection con = null;

        URL urlObject = new URL( url );
        con = (HttpURLConnection) urlObject.openConnection();
        con.setDoInput( true );
        con.setDoOutput( true );
        // The method must be set before the connection is opened, which happens at the first
        // stream access.
        con.setRequestMethod( "POST" );
        con.setConnectTimeout( defaultTimeout );
        con.setReadTimeout( defaultTimeout );

        return con;
    }

    /**
     * Inserts specified content to the <tt>HttpURLConnection</tt> request.
     * 
     * @param con <tt>HttpURLConnection</tt> request to which the {@code content} is added.
     * @param content {@code byte} array containing content to be added.
     * @param contentType content type of the {@code content} to be added.
     * 
     * @return <tt>HttpURLConnection</tt> request with added {@code content} to be ready to execute.
     * 
     * @throws IOException Thrown when the content cannot be written to the request.
     */
    public static HttpURLConnection postContent( HttpURLConnection con, byte[] content, String contentType )
            throws IOException
    {
        con.setRequestProperty( "Content-Type", contentType );
        // Must equal the number of bytes written below; for example, a 12-byte array gives "12".
        con.setRequestProperty( "Content-Length", Integer.toString( content.length ) );
        // Getting the output stream opens the connection, so both headers above must be set before
        // this line.
        con.getOutputStream().write( content );
        return con;
    }

    /**
     * Inserts URL parameters specified in the {@code parameters} to the request.
     * 
     * @param con <tt>HttpURLConnection</tt> request to which the {@code parameters} is added.
     * @param parameters the parameters to be added to the POST request.
     * @param enc the encoding used for the parameters to be added.
     * 
     * @return <tt>HttpURLConnection</tt> request with added {@code parameters} to be ready to execute.
     * 
     * @throws IOException Thrown when the content cannot be written to the request.
     * @throws UnsupportedEncodingException Thrown when the {@code enc} is not valid encoding.
     */
    public static HttpURLConnection postParameters( HttpURLConnection con, HashMap<String, String> parameters,
            String enc ) throws IOException, UnsupportedEncodingException
    {
        // enc applies only to the encoding of values; keys go into the body as given.
        byte[] content = HttpUtils.urlParametersToString( parameters, enc ).getBytes();
        return postContent( con, content, "application/x-www-form-urlencoded" );
    }

    /**
     * Parses server-returned JSON data from the request.
     * 
     * @param con <tt>HttpURLConnection</tt> with JSON-formatted server response.
     * 
     * @return Parsed JSON object.
     * 
     * @throws IOException Thrown when the server response cannot be read.
     * @throws JSONException Thrown when the server response is not valid JSON object.
     */
    public static JSONObject parseJsonFromConnection( HttpURLConnection con ) throws IOException, JSONException
    {
        JSONObject jsonData = null;
        // For an HTTP error status, getInputStream throws IOException, so no error body reaches
        // the JSON parser. The body is decoded as UTF-8, and the stream is closed after reading.
        String serverResponse = HttpUtils.readStringFromStream( con.getInputStream() );
        // The top level must be a JSON object; a top-level array throws JSONException.
        jsonData = new JSONObject( serverResponse );
        return jsonData;
    }

    /**
     * Parses server-returned XML data from the request.
     * 
     * @param con <tt>HttpURLConnection</tt> with XML-formatted server response.
     * 
     * @return Parsed XML data as an XmlPullParser.
     * 
     * @throws IOException Thrown when the server response cannot be read.
     * @throws XmlPullParserException Thrown when the server response is not valid XML data.
     */
    public static XmlPullParser parseXmlFromConnection( HttpURLConnection con ) throws IOException,
            XmlPullParserException
    {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML declaration. The parser reads
        // lazily, so the stream stays open until the caller finishes parsing.
        parser.setInput( con.getInputStream(), null );
        return parser;
    }
}
