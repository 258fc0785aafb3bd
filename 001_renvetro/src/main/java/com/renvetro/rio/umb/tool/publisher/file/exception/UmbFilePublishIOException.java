/*
 * Exception for file access failures. The readers throw it when a data or translation file cannot
 * be found, opened, read or closed, and also when BufferedFileReader lacks its file name or
 * separator.
 */
package com.renvetro.rio.umb.tool.publisher.file.exception;

public class UmbFilePublishIOException extends UmbFilePublishException
{
	private static final long serialVersionUID = 1L;

	public UmbFilePublishIOException()
	{
		super();
	}

	public UmbFilePublishIOException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UmbFilePublishIOException(String message)
	{
		super(message);
	}

	public UmbFilePublishIOException(Throwable cause)
	{
		super(cause);
	}
}
