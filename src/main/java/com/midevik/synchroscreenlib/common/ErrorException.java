/*
 * Checked exception that carries an integer error code next to its message and an optional cause;
 * the code is set when the exception is built and can be read or replaced later.
 */
package com.midevik.synchroscreenlib.common;

public class ErrorException extends Exception 
{
	/*-------------------------------------------------------------------*
	 * ATTRIBUTS								   						 *
	 *-------------------------------------------------------------------*/
	/** Version de la classe*/
	private static final long 	serialVersionUID = 1L;
	/** Code d'erreur*/
	private int					mCode;
	
	public ErrorException(String pDetailMessage, int pCode)
	{
		super(pDetailMessage);
		this.mCode = pCode;
	}
	
	public ErrorException(String pDetailMessage, int pCode, Throwable pThrowable)
	{
		// Passing the cause to Exception keeps it in the chained stack trace.
		super(pDetailMessage, pThrowable);
		this.mCode = pCode;
	}
	
	/**	 MUTATEURS				*/
	/** Accesseur de mCode */
	public int getCode() 
	{
		return this.mCode;
	}

	/** Mutateur de mCode */
	public void setCode(int pCode) 
	{
		this.mCode = pCode;
	}
}
