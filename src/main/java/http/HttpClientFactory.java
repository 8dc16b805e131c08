/*
 * Returns a new OkHttp client on each call, with a 20-second connect timeout and a 60-second read
 * timeout, whose one application interceptor rewrites each outgoing request before passing it on.
 */
package http;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Makes the HTTP client that fetches playlists: every request it sends carries the given User-Agent.
 */
public class HttpClientFactory {
    public static OkHttpClient create(final String userAgent) {
        return new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // header() replaces any User-Agent already set on the request instead of
                        // adding a second value.
                        Request request = chain.request().newBuilder().header("User-Agent", userAgent).build();
                        return chain.proceed(request);
                    }
                })
                .build();
    }
}
