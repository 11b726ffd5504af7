/*
 * Opens an sms connection to the number and sends the text as one text message.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends a text message through the phone's wireless messaging API
public final class Helper
{
	public static void send(String text, String number)
	{
		try
		{
			MessageConnection c = (MessageConnection)Connector.open("sms://" + number);
			// The connection is closed whether or not sending succeeds; an IOException then ends
			// the call with nothing reported.
			try
			{
				TextMessage m = (TextMessage)c.newMessage(MessageConnection.TEXT_MESSAGE);
				m.setPayloadText(text);
				c.send(m);
			}
			finally
			{
				c.close();
			}
		}
		catch(IOException e)
		{
		}
	}
}
