/*
 * Adds one ValvadexTracingInterceptor to the builder's interceptors just before a client is built,
 * but only when okhttp3 tracing is on and none is in the list yet. It then returns the client from
 * OriginMethod.call().
 */
package okhttp3;

import java.util.Iterator;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.okhttp3.WeaveConf;

@Weaving
public class OkHttpClient {

	@Weaving
	class Builder {

		public Builder addInterceptor(Interceptor interceptor) {
			return (Builder) OriginMethod.call();
		}

		List<Interceptor> interceptors;

		public OkHttpClient build() {
			try {
				if (WeaveConf.trace_okhttp3_enabled) {
					boolean found = false;
					if (interceptors != null) {
						for (Interceptor i : interceptors) {
							if (i instanceof ValvadexTracingInterceptor) {
								found = true;
								break;
							}
						}
					}
					// The scan above stops repeated build calls on one builder from stacking
					// several tracing interceptors.
					if (!found) {
						addInterceptor(new ValvadexTracingInterceptor());
					}
				}
			} catch (Throwable t) {
				Logger.println("OkHttp3-Builder", 10, t.getMessage());
			}
			return (OkHttpClient) OriginMethod.call();
		}
	}
}
