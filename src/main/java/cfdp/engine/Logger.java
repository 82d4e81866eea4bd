/*
 * Routes formatted log messages, PDU records and interest checks to one static User shared by the
 * whole engine. Until a Logger is constructed, a default User prints tagged lines to standard
 * output, reports every subject as of interest and ignores PDU records.
 */
package cfdp.engine;

import cfdp.engine.ampcs.PduLog;
import cfdp.engine.ampcs.RequestResult;

public class Logger
{
	private static User user = new User()
	{
		private void log(String tag, String s)
		{
			System.out.println(tag + " " + s);
		}

		@Override
		public void indication(IndicationType type, TransStatus status, RequestResult resultRef)
		{
			log(type.toString(), status.toString());
		}

		@Override
		public boolean ofInterest(Subject subject)
		{
			return true;
		}

		@Override
		public void debug(String text)
		{
			log("DEBUG", text);
		}
		
		@Override
		public void info(String text)
		{
			log("INFO", text);
		}
		
		@Override
		public void warning(String text)
		{
			log("WARN", text);
		}

		@Override
		public void error(String text)
		{
			log("ERROR", text);
		}

		@Override
		public void pdu(TransStatus status, boolean incomingPdu, String pduId, PduLog pduLog, long sessionId, String host)
		{
		}
	};

	public Logger(User user)
	{
		// Constructing a Logger replaces the static user for every caller, not just this instance,
		// so the last one built wins.
		Logger.user = user;
	}
	
	static boolean ofInterest(Subject subject)
	{
		return user.ofInterest(subject);
	}

	static String printf(String format, Object... args)
	{
		// Formatting happens before the User sees the text, so a format that doesn't match its
		// arguments throws here.
		return String.format(format, args);
	}
	
	public static void log_d(String format, Object... args)
	{
		user.debug(printf(format, args));
	}

	public static void log_i(String format, Object... args)
	{
		user.info(printf(format, args));
	}
	
	public static void log_w(String format, Object... args)
	{
		user.warning(printf(format, args));
	}
	
	public static void log_e(String format, Object... args)
	{
		user.error(printf(format, args));
	}
	
	public static void pdu(TransStatus status, boolean incomingPdu, String pduId, PduLog pduLog, long sessionId, String host)
	{
		user.pdu(status, incomingPdu, pduId, pduLog, sessionId, host);
	}
}
