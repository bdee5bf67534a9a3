/*
 * A Cloud connection that keeps the proxy service it was built with. This lets the proxy settings
 * for any other URI be resolved the same way CloudProvider resolves them for the connection URL.
 */
package com.torlelin.ide.cloud;

import com.torlelin.cloud.v2.Cloud;
import com.torlelin.cloud.v2.CloudAuthentication;
import com.torlelin.cloud.v2.CloudErrorListener;
import com.torlelin.cloud.v2.ProxyInformation;

import java.net.URI;

import org.eclipse.core.net.proxy.IProxyService;

public class CloudConnection extends Cloud {

	private final IProxyService proxyService;

	CloudConnection(String url, CloudAuthentication authentication,
			CloudErrorListener errorListener, ProxyInformation proxyInformation,
			IProxyService proxyService) {
		super(url, authentication, errorListener, 300, proxyInformation);
		this.proxyService = proxyService;
	}
	
	public ProxyInformation getProxyInformationFor(URI baseUri) {
		return CloudProvider.retrieveProxyInfo(proxyService, baseUri);
	}

}
