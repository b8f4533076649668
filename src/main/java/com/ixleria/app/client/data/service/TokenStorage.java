/*
 * Keeps one token per user id in this bean's memory. Saving again replaces the previous token, and
 * getToken returns null for an unknown or removed id.
 */
package com.ixleria.app.client.data.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class TokenStorage {

	/**
	 * The synchronized wrapper makes each single put, get or remove atomic under one lock.
	 */
	private final Map<String, String> tokenStorage = Collections.synchronizedMap(new HashMap<>());

	public void saveToken(String userId, String token) {
		tokenStorage.put(userId, token);
	}

	public String getToken(String userId) {
		return tokenStorage.get(userId);
	}

	public void removeToken(String userId) {
		tokenStorage.remove(userId);
	}
}
