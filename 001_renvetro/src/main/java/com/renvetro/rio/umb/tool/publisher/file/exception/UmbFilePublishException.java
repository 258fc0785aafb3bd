/*
 * Base exception for the file publisher, extending the general publish exception. Each of its four
 * constructors passes its message and cause straight to the parent.
 */
package com.renvetro.rio.umb.tool.publisher.file.exception;

import com.renvetro.rio.umb.publish.UmbPublishException;

public class UmbFilePublishException extends UmbPublishException
{
	private static final long serialVersionUID = 1L;

	public UmbFilePublishException()
	{
		super();
	}

	public UmbFilePublishException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UmbFilePublishException(String message)
	{
		super(message);
	}

	public UmbFilePublishException(Throwable cause)
	{
		super(cause);
	}
}
