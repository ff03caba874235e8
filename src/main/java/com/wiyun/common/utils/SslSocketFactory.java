/*
 * The cast selects the KeyStore constructor, and a null truststore leaves server checks to the
 * default trust managers.
 */
package com.wiyun.common.utils;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of the HTTP client, trusting what the platform trusts.
 */
public class SslSocketFactory extends SSLSocketFactory {
	public SslSocketFactory() throws GeneralSecurityException {
		super((KeyStore) null);
	}
}
