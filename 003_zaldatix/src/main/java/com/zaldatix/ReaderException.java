package com.zaldatix;

class ReaderException extends Exception{
	
	ReaderException(String ex){
		super(ex);
	}
}
