/*
 * Exception for failures while building a message. DelimXmlMessageExtracter throws it when a row
 * lacks a mapped column, or when the built XML cannot be formatted.
 */
package com.renvetro.rio.umb.tool.publisher.file.exception;

public class UmbFilePublishMessageException extends UmbFilePublishException
{

	private static final long serialVersionUID = 1L;

	public UmbFilePublishMessageException()
	{
		super();
	}

	public UmbFilePublishMessageException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UmbFilePublishMessageException(String message)
	{
		super(message);
	}

	public UmbFilePublishMessageException(Throwable cause)
	{
		super(cause);
	}

}
