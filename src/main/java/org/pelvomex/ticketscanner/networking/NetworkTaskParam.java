/*
 * Describes one request for BaseNetworkingTask: its URL, optional method, header map, and either a
 * string body or a multipart entity. Setting one kind of body clears the other and records its
 * Content-Type header, so the task sends at most one.
 */
package org.pelvomex.ticketscanner.networking;

import java.util.HashMap;

import org.apache.http.entity.mime.MultipartEntity;

public class NetworkTaskParam {
	private HashMap<String, String> properties = new HashMap<String, String>();
	private String body;
	private MultipartEntity entity;
	private String method;
	private String url;
	
	public NetworkTaskParam(String url) {
		this.url = url;
	}
	
	public String getBody() {
		return body;
	}
	public void setBody(String contentType, String body) {
		this.body = body;
		if (entity != null)
			entity = null;
		this.properties.put("Content-Type", contentType);
	}
	public MultipartEntity getEntity() {
		return entity;
	}
	public void setEntity(MultipartEntity entity) {
		this.entity = entity;
		if (body != null)
			body = null;
		// Takes the header name and value from the entity itself; a null entity fails here.
		this.properties.put(entity.getContentType().getName(), entity.getContentType().getValue());
	}
	/**
	 * Returns the live map, so headers added through it are sent with the request.
	 */
	public HashMap<String, String> getProperties() {
		return properties;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
}
