package inca.request.info;

import app.ui.widget.Image2;

/**
 * Immutable except for the certificate, which setCertificate may replace at any time.
 */
public final class RequestInfo
{
	private String  url;
	private String  token;
	private String  label;
	private Image2  certificate;
	private String  payload;


	public RequestInfo(String url, String token, String label, Image2 certificate, String payload)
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


	public final Image2 getImage()
	{
		return certificate;
	}


	public final void setCertificate(Image2 certificate)
	{
		this.certificate = certificate;
	}


	public final String getPayload()
	{
		return payload;
	}
}
