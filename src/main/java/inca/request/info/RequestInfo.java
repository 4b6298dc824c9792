/*
 * Holds five values given at construction, with the certificate as the only one that can be
 * replaced afterwards. Each getter returns one stored value: getDate returns url, getAuthor
 * returns token, getText returns label, getImage returns certificate, and getPayload returns
 * payload.
 */
package inca.request.info;

import app.ui.widget.ToolkitImage;

public final class RequestInfo
{
	private String  url;
	private String  token;
	private String  label;
	private ToolkitImage  certificate;
	private String  payload;


	public RequestInfo(String url, String token, String label, ToolkitImage certificate, String payload)
	{
		this.url = url;
		this.token = token;
		this.label = label;
		this.certificate = certificate;
		this.payload = payload;
	}


	public final String getDate()
	{
		return url;
	}


	public final String getAuthor()
	{
		return token;
	}


	public final String getText()
	{
		return label;
	}


	public final ToolkitImage getImage()
	{
		return certificate;
	}


	public final void setCertificate(ToolkitImage certificate)
	{
		this.certificate = certificate;
	}


	public final String getPayload()
	{
		return payload;
	}
}
