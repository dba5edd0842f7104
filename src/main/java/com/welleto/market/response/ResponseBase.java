/*
 * Subclasses implement parse to consume a response body held as a string.
 */
package com.welleto.market.response;

public abstract class ResponseBase {
	public abstract void parse(String content);
}
