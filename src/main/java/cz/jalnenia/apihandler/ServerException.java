/*
 * Unchecked exception carrying a server error code and message; getMessage() stays null, so
 * toString() holds the details.
 */
package cz.jalnenia.apihandler;

public class ServerException extends RuntimeException
{
    public int servererrorCode;
    public String servererrorMessage;

    public ServerException(int errorCode, String errorString)
    {
        servererrorCode = errorCode;
        servererrorMessage = errorString;
    }

    @Override
    public String toString()
    {
        return "Server Error " + servererrorCode + ": " + servererrorMessage;
    }
}
