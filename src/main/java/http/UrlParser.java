/*
 * Extracts URI parts from a raw byte array, using the offsets ParsedUri holds: scheme, authority,
 * host, port, path, param, query, fragment and end. Each part spans from its own offset to the
 * next one, and two equal offsets mean the part is absent. In that case getters return null, or -1
 * for the port. Text is decoded with the constructor charset unless a query encoding is passed.
 */
package http;

import util.ParameterMap;
import util.StringUtils;
import util.TypeUtils;
import util.UriUtils;
import util.UrlEncoding;

public class UrlParser extends ParsedUri {
	
	private final String charset;
	
	public UrlParser(String charset) {
		this.charset = charset;
	}
	
	@Override
	public void decodeQueryTo(ParameterMap params)
    {
		if (query != fragment) {
	        // The byte at query is skipped as a separator: with query=10 and fragment=15, bytes 11
	        // to 14 (length 4) are decoded.
	        UrlEncoding.decodeTo(StringUtils.toString(raw, query + 1, fragment - query - 1, charset), params, charset);
		}
    }
	
	@Override
    public void decodeQueryTo(ParameterMap params, String encoding)
    {
		if (query != fragment) {
			if (encoding == null) {
				// A null encoding falls back to the constructor charset.
				encoding = charset;
			}
	        UrlEncoding.decodeTo(StringUtils.toString(raw, query + 1, fragment - query - 1, encoding), params, encoding);
		}
    }
	
	@Override
    public String getCompletePath()
    {
		if (path == end) {
			return null;
		}
        return StringUtils.toString(raw, path, end - path, charset);
    }
	
	@Override
    public String getDecodedPath()
    {
		if (path == param) {
			return null;
		}
        // Unlike getPath, these bytes go through path decoding and the charset is not used.
        return UriUtils.decodePath(raw, path, param - path);
    }
	
	@Override
    public String getFragment()
    {
		if (fragment == end) {
			return null;
		}
        return StringUtils.toString(raw, fragment + 1, end - fragment - 1, charset);
    }
	
	@Override
    public String getHost()
    {
		if (host == port) {
			return null;
		}
        return StringUtils.toString(raw, host, port - host, charset);
    }
	
	@Override
    public String getParam()
    {
		if (param == query) {
			return null;
		}
        return StringUtils.toString(raw, param + 1, query - param - 1, charset);
    }
	
	@Override
    public String getPath()
    {
		if (path == param) {
			return null;
		}
        return StringUtils.toString(raw, path, param - path, charset);
    }
	
	@Override
    public String getPathAndParam()
    {
		if (path == query) {
			return null;
		}
        return StringUtils.toString(raw, path, query - path, charset);
    }
	
	@Override
    public int getPort()
    {
		if (port == path) {
			return -1;
		}
        // Skips the separator byte at port and parses the digits up to path in base 10.
        return TypeUtils.parseInt(raw, port + 1, path - port - 1, 10);
    }
	
	@Override
	public String getQuery()
	{
		if (query == fragment) {
			return null;
		}
		return StringUtils.toString(raw, query + 1, fragment - query - 1, charset);
	}

	@Override
	public String getScheme()
	{
		if (scheme == authority) {
			return null;
		}
		// Shortcut for common schemes: a 5-byte span (four letters plus a separator) starting with
		// http returns the constant without building a string.
		if ((authority - scheme == 5) && (raw[scheme] == 'h') && (raw[(scheme + 1)] == 't') && (raw[(scheme + 2)] == 't') && (raw[(scheme + 3)] == 'p'))
		{
			return "http";
		}
		if ((authority - scheme == 6) && (raw[scheme] == 'h') && (raw[(scheme + 1)] == 't') && (raw[(scheme + 2)] == 't') && (raw[(scheme + 3)] == 'p') && (raw[(scheme + 4)] == 's'))
		{
			return "https";
		}
		// Any other scheme drops its trailing separator byte.
		return StringUtils.toString(raw, scheme, authority - scheme - 1, charset);
	}
	
	@Override
	public boolean hasQuery() {
		return fragment > query;
	}
	
	@Override
	public String toString() {
		// Built once, from the scheme offset to end, and then cached in rawString.
		if (rawString == null) {
			int offset = scheme;
			rawString = StringUtils.toString(raw, offset, end - offset, charset);
		}
		return rawString;
	}
}
