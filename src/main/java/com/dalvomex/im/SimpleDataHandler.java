package com.dalvomex.im;

/**
 * 简易 Result
 *
 * @see com.dalvomex.im.DataHandler
 */
public abstract class SimpleDataHandler<T> extends DataHandler<T> {

	/**
	 * This is final and empty, so errors are dropped and subclasses cannot override it to see
	 * them.
	 */
	@Override
	public final void onError(ParrotException e) {}

}
