/*
 * Checked exception that only carries a message, passed to Exception's constructor.
 */
package com.zaldatix;

class ReaderException extends Exception{
	
	ReaderException(String message){
		super(message);
	}
}
