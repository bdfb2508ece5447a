package COM.landevan.jca;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads one settings file shared by all instances through a static reader.
 */
public class ARJCA_Conf
{
	private static BufferedReader TheBuff=null;
	// Characters the mark keeps: the whole file, so every lookup can rewind to its start.
	private static int MarkLimit;

	/**
	 * Only the first successful open counts; later file names are ignored. A missing file leaves
	 * the reader null so a later instance retries.
	 */
	public  ARJCA_Conf(	String ConfigFileName) throws IOException
	{
		if (TheBuff==null)
		{
			try
			{
				FileReader TheFile = new FileReader(ConfigFileName);
				TheBuff = new BufferedReader(TheFile);
				MarkLimit = (int)new File(ConfigFileName).length()+1;
				TheBuff.mark(MarkLimit);
			}
			catch(FileNotFoundException t)
			{
				TheBuff=null;
			}
		}
	}

	private void SearchBuff(String String2Search) throws Exception
	{
		try
		{
			while ((!new String(TheBuff.readLine()).equalsIgnoreCase(String2Search))){};
		}
		catch(Exception t)
		{
			throw new Exception();
		}
	}

	private boolean TestBlank(String String2Search)
	{
		for (int i=0;i<String2Search.length();i++)
		{
			if (!Character.isWhitespace(String2Search.charAt(i)))
				return false;
		}
		return true;
	}

	private static int mychar2hex(byte c)
	{
		if(c>=0x30&&c<=0x39)return c-0x30;
		if(c>=0x61&&c<=0x66)return c-0x61+10;
		if(c>=0x41&&c<=0x46)return c-0x41+10;
		return 0;
	}

	private static void MyHexStr2Bytes(String hexStr,byte[] bytes)
	{
		int len=hexStr.length();
		byte []bytes3=hexStr.getBytes();

		for(int i=0; i<len/2; i++)
			bytes[i]=(new Integer(mychar2hex(bytes3[i*2])*16+mychar2hex(bytes3[i*2+1]))).byteValue();
	}

	// decodes %XX escapes into their byte values
	private String MyUnescape(String input)
	{
		int i,cnt;

		byte b[]=new byte[1];
		byte bb[]=input.getBytes();
		String ret;
		cnt=0;
		i=0;
		while (i<input.length())
		{
			if (input.charAt(i)=='%')
			{
				MyHexStr2Bytes(input.substring(i+1,i+3),b);
				bb[cnt++]=b[0];
				i+=3;
			}
			else bb[cnt++]=(byte)input.charAt(i++);
		}
		ret=new String(bb,0,cnt);
		return ret;
	}

	private String SearchBuffOut(String Key) throws Exception
	{
		int i=0;
		String NV;
		try
		{
			while (true)
			{
				NV=new String(TheBuff.readLine());
				if (NV.length()!=0)
				if (NV.charAt(0)!=';')
				if (!TestBlank(NV))
				{
					// The next section header ends the search: the key is not in this section.
					if (NV.charAt(0)=='[')
						throw new Exception();
					i=NV.indexOf("=");
					// Compares the text up to and including the first '=' with Key, ignoring case,
					// so "Port = 5" does not match "Port=".
					if ((new String(NV.substring(0,i+1))).equalsIgnoreCase(Key))
						break;
				}
			}
			return MyUnescape(new String(NV.substring(i+1,NV.length())));
		}
		catch(Exception t)
		{
			throw new Exception();
		}
	}

	public String  GetObjectStr(String Section,String Object)
	{
		if (TheBuff==null) return null;
		try
		{
			// Rewinds to the file start; any failure, such as a key missing from its section,
			// returns "".
			TheBuff.reset();
			TheBuff.mark(MarkLimit);
			SearchBuff("["+Section+"]");
			return new String(SearchBuffOut(Object+"="));
		}
		catch(Exception t)
		{
			return "";
		}
	}

	public int  GetObjectInt(String Section,String Object)
	{
		if (TheBuff==null) return -1;

		Integer Int;
		String Temp = new String(GetObjectStr(Section,Object));

		try
		{
			Int  = new Integer(Temp);
		}
		catch(NumberFormatException t)
		{
			// A missing key or a value that is not a number counts as -1, like a missing file.
			return -1;
		}
		return Int.intValue();
	}
}
