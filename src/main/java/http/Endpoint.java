/*
 * Immutable description of a connection target: scheme, host, port, path, query, security and
 * keep-alive settings, plus an optional authority and flag bits. Values are stored exactly as
 * given, with no parsing or checks.
 */
package http;

public class Endpoint {
	/**
	 * Null when built with the seven-argument constructor.
	 */
	private final String authority;
	private final String path;
	private final boolean secure;
	/**
	 * Stored as given; no default is derived from scheme or secure.
	 */
	private final int port;
	private final String scheme;
	private final String query;
	private final String host;
	private final boolean keepAlive;
	private final int flags;

	public Endpoint(String scheme, String host, String path, String query, int port, boolean secure, boolean keepAlive, String authority, int flags) {
		this.authority = authority;
		this.path = path;
		this.secure = secure;
		this.port = port;
		this.scheme = scheme;
		this.query = query;
		this.keepAlive = keepAlive;
		this.host = host;
		this.flags = flags;
	}

	/**
	 * Shorter form for targets without an authority: authority is null and flags are 0.
	 */
	public Endpoint(String scheme, String host, String path, String query, int port, boolean secure, boolean keepAlive) {
		this.authority = null;
		this.path = path;
		this.secure = secure;
		this.port = port;
		this.scheme = scheme;
		this.query = query;
		this.keepAlive = keepAlive;
		this.host = host;
		this.flags = 0;
	}

	public String getAuthority() {
		return authority;
	}

	public String getPath() {
		return path;
	}

	public int getPort() {
		return port;
	}

	public String getScheme() {
		return scheme;
	}

	public String getQuery() {
		return query;
	}

	public String getHost() {
		return host;
	}

	public int getFlags() {
		return flags;
	}
	
	public boolean isSecure() {
		return secure;
	}
	
	public boolean isKeepAlive() {
		return keepAlive;
	}
}
