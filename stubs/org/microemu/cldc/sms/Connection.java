// Stand-in for the phone's messaging API (a device), not real SMS: MicroEmulator opens
// sms://number here, and each text message sent is printed as one line on standard output.
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection
{
	public javax.microedition.io.Connection open(String name)
	{
		String number = name.substring(name.indexOf(':') + 3);
		return new MessageConnection()
		{
			public Message newMessage(String type)
			{
				return new TextMessage()
				{
					String text;
					public String getPayloadText() { return text; }
					public void setPayloadText(String t) { text = t; }
				};
			}
			public void send(Message m)
			{
				System.out.println("sms to " + number + ": " + ((TextMessage)m).getPayloadText());
			}
			public void close()
			{
			}
		};
	}
}
