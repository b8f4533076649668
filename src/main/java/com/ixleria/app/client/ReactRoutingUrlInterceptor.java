package com.ixleria.app.client;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Maps client-side route URLs onto the app's root page and root-level files; /api requests pass
 * untouched.
 */
public class ReactRoutingUrlInterceptor implements HandlerInterceptor {

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
	
		String uri = request.getRequestURI();
		
		// Pass API calls through without modification (anything beginning with /api)
		if(uri.matches("/api.*")) {
			return true;
		}
		
		// Check for resource within a path (2 or more levels only), e.g. /git/123456/boot-loader.txt
		if(uri.matches("/.*?/.*\\.txt")) {
			// The greedy match keeps only the last segment, so /git/123456/boot-loader.txt becomes
			// /boot-loader.txt.
			String resourceUrl = uri.replaceAll("/.*/(.*)", "/$1");
			request.getRequestDispatcher(resourceUrl).forward(request, response);
			return false;
		}
		
		// Check for root resource, e.g. /resource.txt
		if(uri.matches("/.*\\.txt")) {
			return true;
		}
		
		if(uri.matches("/.*?/.*\\.png")) {
			String resourceUrl = uri.replaceAll("/.*/(.*)", "/$1");
			request.getRequestDispatcher(resourceUrl).forward(request, response);
			return false;
		}
		
		if(uri.matches("/.*\\.png")) {
			return true;
		}
		
		if(uri.matches("/manifest.json")) {
			return true;
		}
		
		if(uri.matches("/.*?/manifest.json")) {
			request.getRequestDispatcher("/manifest.json").forward(request, response);
			return false;
		}
		
		if(uri.matches("/.*?/static.*")) {
			String redirectToUri = uri.replaceAll("/.*?(/static.*)", "$1");
			request.getRequestDispatcher(redirectToUri).forward(request, response);
			return false;
		}
		
		// Forward remaining single-level paths to the root page
		if(!uri.matches("/") && !uri.matches("/index.html") && !uri.matches("/.*?/.*?")) {
			request.getRequestDispatcher("/").forward(request, response);
			return false;
		}
		
		return true;
	}
}
