/*
 * Stand-in for the application platform's localization: the platform is a host that can't be had here.
 */
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

/**
 * Implements {@link Localizable} interfaces.
 */
public final class LocalizableFactory
{
	private LocalizableFactory()
	{
	}

	/**
	 * Each method of the returned instance formats its {@link RuString} text with its arguments.
	 */
	public static <T> T create(final Class<T> messages)
	{
		return messages.cast(Proxy.newProxyInstance(messages.getClassLoader(), new Class<?>[] { messages },
				(proxy, method, args) -> MessageFormat.format(method.getAnnotation(RuString.class).value(), args)));
	}
}
