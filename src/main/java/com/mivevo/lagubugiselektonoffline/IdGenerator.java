/*
 * An AtomicInteger hands out 1, 2, 3 and so on across threads; the count starts again from 1 in
 * each new process.
 */
package com.mivevo.lagubugiselektonoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents, so that no two of them are taken for the same one.
 */
public final class IdGenerator
{
	private static final AtomicInteger counter = new AtomicInteger(1);

	private IdGenerator()
	{
	}

	public static int nextId()
	{
		return counter.getAndIncrement();
	}
}
