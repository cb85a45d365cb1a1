/*
 * Pairs an HTTP status code with its body text, copying non-null text.
 */
package com.raldabex;

class HttpResponse {
	
	int code;
	String content;
	
	public HttpResponse(int code, String content) {
		this.code = code;
		this.content = content!=null?new String(content):null;
	}
	
}
