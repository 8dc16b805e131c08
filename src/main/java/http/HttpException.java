/*
 * IOException that carries an HTTP status code, an optional reason phrase and an optional cause.
 * The reason is null when only a status is given, and toString shows the code, the reason and the
 * cause.
 */
package http;

import java.io.IOException;

public class HttpException extends IOException
{
    int code;
    String reason;

    public HttpException(int status)
    {
        this.code=status;
        this.reason=null;
    }

    public HttpException(int status, String reason)
    {
        this.code=status;
        this.reason=reason;
    }

    public HttpException(int status, String reason, Throwable ex)
    {
        this.code=status;
        this.reason=reason;
        initCause(ex);
    }

    public String getReason()
    {
        return reason;
    }

    public int getCode() {
		return code;
	}


	@Override
	public String toString()
    {
        return "HttpException("+code+","+reason+","+super.getCause()+")";
    }
}
