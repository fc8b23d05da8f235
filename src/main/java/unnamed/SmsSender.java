/*
 * Sends one text message through the wireless messaging API. description holds the recipient, the
 * escaped text and a result string, split on separatorChar. Painting starts the send on a new
 * thread whenever tickCounter is 0.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends BaseScreen implements Runnable
{
	public String[] smsParts;
	
	public final void onLayout()
	{
		smsParts = Utils.split(description, separatorChar);
		smsParts[1] = Utils.unescape(smsParts[1], escapeChar);
	}
	public final void paintContent(Graphics g)
	{
		if (tickCounter == 0)
		{
			Thread trd = new Thread(this);  // send the SMS in a separate thread
			trd.start();
		}
	}
	
	public final void run()  // send the SMS message and report the result
	{
		MessageConnection c = null;
		
		try
		{
			// The listener first gets code 0. It then gets firstItemId with smsParts[2] on
			// success, or -117 with the exception text on failure, and the connection is closed
			// either way.
			listener.sendCommand(actionId, 0, null, null);
			
			c = (MessageConnection) Connector.open("sms://" + smsParts[0]);
			TextMessage msg = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE, 
										 "sms://" + smsParts[0]);
										 
			msg.setPayloadText(smsParts[1]);  // message content
				
			c.send(msg);
			listener.sendCommand(actionId, firstItemId, smsParts[2], null);
		}
		catch (Exception e){
			listener.sendCommand(actionId, -117, ""+e+". "+e.getMessage(), null);
		}
					
		try //close SMS connection
		{
			if (c != null)
			{
				c.close();
			}
		}
		catch (Exception e){}
	}
}
