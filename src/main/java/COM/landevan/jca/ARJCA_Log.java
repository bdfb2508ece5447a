package COM.landevan.jca;

import COM.landevan.jpkcs11.AR_JPKCS11Slot;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends the provider's trace lines to one file. A line is written only when its level is at or
 * under the current level, so level 0 writes nothing.
 */
public class ARJCA_Log
{
	private String FileName;
	private int LogLevel;

	public ARJCA_Log(String file,int level)
	{
		FileName = file;
		LogLevel = level;
	}

	public synchronized void ChangeLogLevel(int level)
	{
		LogLevel = level;
	}

	public synchronized void Log(String text,int level)
	{
		if((level > LogLevel) || (level <= 0))
			return;

		try
		{
			PrintWriter out = new PrintWriter(new FileWriter(FileName,true));
			out.println(new Date()+" ["+level+"] "+text);
			out.close();
		}
		catch(IOException e)
		{
			// A log that cannot be written must not stop the provider.
		}
	}

	public void LogFuncStart(String className,String function)
	{
		Log(className+"."+function+" start",3);
	}

	public void LogFuncEnd(String className,String function)
	{
		Log(className+"."+function+" end",3);
	}

	public void ExceptionLog(Exception e)
	{
		Log("Exception: "+e,1);
	}

	public void LogByteArray(String text,byte[] data,int level)
	{
		if(level > LogLevel)
			return;

		StringBuffer hex = new StringBuffer(text);
		for(int i=0;i<data.length;i++)
		{
			hex.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));
		}
		Log(hex.toString(),level);
	}

	public void LogSlotList(AR_JPKCS11Slot[] slotList)
	{
		Log("Slots with a token: "+slotList.length,2);
		for(int i=0;i<slotList.length;i++)
		{
			try
			{
				Log("Slot "+i+" : "+slotList[i].getTokenInfo().getLabel(),2);
			}
			catch(Exception e)
			{
				ExceptionLog(e);
			}
		}
	}
}
