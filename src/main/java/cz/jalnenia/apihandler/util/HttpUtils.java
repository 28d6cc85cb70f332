package cz.jalnenia.apihandler.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Provides helpful HTTPs functions.
 */
public final class HttpUtils
{
    private HttpUtils()
    {
    }

    /**
     * Makes a valid URL encoded parameter string. The key represents the parameter name and the value is the
     * parameter value.
     * 
     * @param params the parameters to be formatted to URL encoded string.
     * @param enc the encoding used for the parameters to be added.
     * 
     * @return URL encoded parameters as a String.
     * 
     * @throws UnsupportedEncodingException Thrown when the {@code enc} is not valid encoding.
     */
    public static String urlParametersToString( HashMap<String, String> params, String enc )
            throws UnsupportedEncodingException
    {
        // Iteration order of a HashMap is unspecified, so parameter order can differ between runs.
        // For example, {a="x y"} with UTF-8 gives "a=x+y", and an empty map gives "".
        StringBuilder parametersBuilder = new StringBuilder();

        for( String key : params.keySet() )
        {
            parametersBuilder.append( key );
            parametersBuilder.append( '=' );
            // A null value makes URLEncoder.encode throw NullPointerException.
            parametersBuilder.append( URLEncoder.encode( params.get( key ), enc ) );
            parametersBuilder.append( '&' );
        }

        // Remove the trailing '&', if any parameter was added
        if( parametersBuilder.length() > 0 )
        {
            parametersBuilder.deleteCharAt( parametersBuilder.length() - 1 );
        }
        return parametersBuilder.toString();
    }

    /**
     * Reads byte array from the input stream.
     *
     * @param   streamToRead
     *          Points to the the input stream.
     *
     * @return  Byte array.
     *
     * @throws IOException when reading from the stream fails.
     */
    public static byte[] readBytesFromStream( InputStream streamToRead ) throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStreamFromStream( streamToRead, outputStream );
        // Closing a ByteArrayOutputStream has no effect; toByteArray still returns the full
        // contents.
        outputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Reads data from the input stream and writes them to the specified output stream.
     *
     * @param   streamToRead
     *          Points to the the input stream.
     * @param   output
     *          Specifies output stream to which the readed data will be written.
     *
     * @throws IOException when reading from the stream fails.
     */
    public static void outputStreamFromStream( InputStream streamToRead, OutputStream output ) throws IOException 
    {
        byte[] bytes = new byte[ 1024 ];
        int read = 0;

        try
        {
            // For a non-zero length, read blocks until at least one byte is available, so the loop
            // ends at end of stream (-1).
            while( ( read = streamToRead.read( bytes, 0, bytes.length ) ) > 0 )
            {
                output.write( bytes, 0, read );
            }
        }
        finally
        {
            // In case something went wrong, we have to close the input stream...
            if( streamToRead != null )
            {
                // Only the input is closed; the output stream stays open and belongs to the
                // caller.
                streamToRead.close();
            }
        }
    }

    /**
     * Reads string from the input stream.
     *
     * @param   streamToRead
     *          Points to the the input stream.
     *
     * @return  String read from input stream.
     *
     * @throws IOException when reading from the stream fails.
     */
    public static String readStringFromStream( InputStream streamToRead ) throws IOException
    {
        StringWriter stringWriter = new StringWriter();
        char[] chars = new char[ 1024 ];

        try
        {
            // Always decoded as UTF-8; malformed byte sequences become replacement characters
            // instead of raising an error.
            BufferedReader reader = new BufferedReader( new InputStreamReader( streamToRead, "UTF-8" ) );
            int charsRead = 0;
            while( ( charsRead = reader.read( chars ) ) != -1 )
            {
                stringWriter.write( chars, 0, charsRead );
            }
        }
        finally
        {
            // In case something went wrong, we have to close the input stream...
            if( streamToRead != null )
            {
                // The reader wraps this stream, so closing the stream also ends the reader's
                // source.
                streamToRead.close();
            }
        }

        return stringWriter.toString();
    }
}
