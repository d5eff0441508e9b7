/*
 * Each bind, connect and option method throws an exception, catches it at once, prints it to
 * standard output with its stack trace, and returns without acting, so callers see no failure. The
 * accessors and toString only delegate to SocketImpl, and subclasses still supply the other
 * abstract socket methods.
 */
package com.zaldatix;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.SocketImpl;

/**
 * Socket implementation base whose bind, connect and option methods only report the unsupported call.
 */
public abstract class ZaldatixSocketImpl extends SocketImpl
{
	public void bind(ZaldatixInetAddress addr, int port)
	{
		// Throwing here is only a way to record a stack trace that shows who called bind; the
		// catch returns normally, so no address is bound.
		try {
			throw (new Exception ("ZaldatixInetAddress: neo bind"));
		}
		catch (Exception x) {
			System.out.println (x);
			x.printStackTrace();
			return;
		}
	}

	public void bind(java.net.InetAddress addr, int port)
	{
		try {
			throw (new Exception ("ZaldatixSocketImpl: bind"));
		}
		catch (Exception x) {
			System.out.println (x);
			x.printStackTrace();
			return;
		}
	}

	public void connect(ZaldatixInetAddress address, int port)
	{
		try {
			throw (new Exception ("ZaldatixInetAddress: neo connect"));
		}
		catch (Exception x) {
			System.out.println (x);
			x.printStackTrace();
			return;
		}
	}

	public void connect(java.net.InetAddress address, int port)
	{
		try {
			throw (new Exception ("ZaldatixSocketImpl: connect"));
		}
		catch (Exception x) {
			System.out.println (x);
			x.printStackTrace();
			return;
		}
	}

	/**
	 * These accessors return SocketImpl's own fields, which no method in this class assigns.
	 */
	public FileDescriptor getFileDescriptor()
	{
		return super.getFileDescriptor();
	}

	public InetAddress getInetAddress()
	{
		return super.getInetAddress();
	}

	public int getLocalPort()
	{
		return super.getLocalPort();
	}

	public Object getOption(int optionId)
	{
		try {
			throw (new Exception ("ZaldatixSocketImpl getOption"));
		}
		catch (Exception x) {
			System.out.println (x);
			x.printStackTrace();
			// Every option id yields null, so callers cannot tell an unset option from this
			// unsupported call.
			return null;
		}
	}

	public int getPort()
	{
		return super.getPort();
	}

	public void setOption(int optionId, Object value)
	{
		try {
			throw (new Exception ("ZaldatixSocketImpl setOption"));
		}
		catch (Exception x) {
			System.out.println (x);
			x.printStackTrace();
			return;
		}
	}

	public String toString()
	{
		return super.toString();
	}
}
