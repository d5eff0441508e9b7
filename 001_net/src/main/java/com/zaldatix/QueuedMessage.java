package com.zaldatix;

/**
 * A message ZaldatixWriter has put in a service's batch, kept so that the
 * gateway's reply to it (one byte each, in order) can be matched up.
 */
class QueuedMessage {
	byte type ;
	short chan ;
	// the data bytes it carries, taken out of the write buffer once accepted
	int nBytes ;

	QueuedMessage(byte type, short chan, int nBytes) {
		this.type = type ;
		this.chan = chan ;
		this.nBytes = nBytes ;
	}
}
