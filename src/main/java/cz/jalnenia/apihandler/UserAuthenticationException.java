/*
 * ServerException fixed at code 1; doInBackground answers it with a token refresh.
 */
package cz.jalnenia.apihandler;

public class UserAuthenticationException extends ServerException
{
    public UserAuthenticationException(String message)
    {
        super(1, message);
    }
}
