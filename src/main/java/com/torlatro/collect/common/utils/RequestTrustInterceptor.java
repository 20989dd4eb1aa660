package com.torlatro.collect.common.utils;

import com.torlatro.commons.utils.SharedUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.http.protocol.HttpCoreContext;
import org.apache.hc.core5.net.URLEncodedUtils;

/**
 * Can be used to intercept HTTP requests and add the X-T-* trust headers.
 */
public class RequestTrustInterceptor implements HttpRequestInterceptor {

	private final String trustKey;
	private final String trustVersion;

	/**
	 *
	 * @param trustKey key used to calculate the X-T-H trust hash
	 * @param trustVersion value of X-T-V header to be added to HTTP requests
	 */
	public RequestTrustInterceptor(String trustKey, String trustVersion) {
		this.trustKey = trustKey;
		this.trustVersion = trustVersion;
	}

	@Override
	public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException, IOException {
		String server = StringUtils.substringBefore(HttpCoreContext.adapt(context).getRequest().getAuthority().getHostName(),
				BaseUtils.TORLATRO_COM_DOMAIN); // host name with the domain suffix removed
		if (StringUtils.isNotBlank(server)) {
			try {
				URI requestUri = new URI(request.getRequestUri());
				
				// calculate trust details for host and query parameters
				TrustDetails td = calculateTrustDetails(server, URLEncodedUtils.parse(requestUri, StandardCharsets.UTF_8));

				request.setHeader("X-T-H", td.getHash());
				request.setHeader("X-T-T", String.valueOf(td.getTimestamp()));
				request.setHeader("X-T-V", trustVersion);
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		}
	}

	protected TrustDetails calculateTrustDetails(String host, List<NameValuePair> queryParams) {
		// generate trust hash
		Map<String, String> queryParamsMap = new LinkedHashMap<>();

		for (NameValuePair queryParam : queryParams) {
			String paramName = queryParam.getName().toLowerCase(); // lower case by default
			String paramValue = queryParam.getValue();

			queryParamsMap.put(paramName, paramValue);
		}

		queryParamsMap = BaseUtils.sortByKey(queryParamsMap); // sort query parameters alphabetically

		// generate string to be MD5ed
		StringBuilder md5Buff = new StringBuilder();
		md5Buff.append("xs=").append(host).append("&");
		// append query parameters (ordered alphabetically)
		for (Map.Entry<String, String> qp : queryParamsMap.entrySet()) {
			md5Buff.append(qp.getKey()).append("=").append(qp.getValue()).append("&");
		}
		long timestamp = System.currentTimeMillis();
		md5Buff.append("xt=").append(timestamp).append("&");
		md5Buff.append("xtk=").append(trustKey); // X-Trust key

		String hashSrc = md5Buff.toString();
		String td = calculateHash(hashSrc);

		return new TrustDetails(hashSrc, td, timestamp);
	}

	protected String calculateHash(String trustSrc) {
		return SharedUtils.MD5(trustSrc);
	}

	/**
	 * Holds trust-related details.
	 */
	protected static class TrustDetails {
		private final String rawString;
		private final String hash;
		private final long timestamp;

		public TrustDetails(String rawString, String hash, long timestamp) {
			this.rawString = rawString;
			this.hash = hash;
			this.timestamp = timestamp;
		}

		public String getHash() {
			return hash;
		}

		public String getRawString() {
			return rawString;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}
}
