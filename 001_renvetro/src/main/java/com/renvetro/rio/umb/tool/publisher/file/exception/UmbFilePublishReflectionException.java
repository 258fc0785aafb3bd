/*
 * Subtype of the file publish exception that adds nothing of its own. Each constructor hands its
 * message and cause to the parent, so callers can catch this type on its own.
 */
package com.renvetro.rio.umb.tool.publisher.file.exception;

public class UmbFilePublishReflectionException extends UmbFilePublishException
{
	private static final long serialVersionUID = 1L;

	public UmbFilePublishReflectionException()
	{
		super();
	}

	public UmbFilePublishReflectionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UmbFilePublishReflectionException(String message)
	{
		super(message);
	}

	public UmbFilePublishReflectionException(Throwable cause)
	{
		super(cause);
	}
}
