/*
 * Callbacks and state for HTTP message parsing. It covers the start of a request or response, each
 * header, content chunks, header and message completion and bad messages. It also holds flags and
 * values that can be read or set, such as persistence, head response, early EOF, version, status
 * and content length.
 */
package http;

import java.io.UnsupportedEncodingException;

import buffer.Buffer;
import buffer.BufferException;

public interface HttpParserHandler {
	
	public void startRequest();
	
	public boolean isHeadResponse();

	public void setPersistent(boolean persistent);
	
	public void headerComplete();
	
	public void messageComplete();

	public boolean isUpgrade();
	
	public boolean isEarlyEof();

	public void handleHeader(HttpHeader name, boolean contentEncoded) throws BufferException, UnsupportedEncodingException;

	public int getStatus();

	public boolean isComplete();

	public boolean isPersistent();

	public void handleContent(Buffer cons, boolean last) throws BufferException;

	public void badMessage(int statusCode, String uri);
	
	public void handleBuffer(Buffer cons);

	public void startResponse(int version, String status, String reason, boolean b) throws BufferException, UnsupportedEncodingException;

	public void setHeadResponse(boolean boolean1);

	public void setEarlyEof(boolean value);

	public void setContentLength(long value);

	public void reset();

	public void setVersion(int value);

}
