// Stand-in: the SMS radio for MicroEmulator, which finds the sms:// connection by this class name.
// It sends nothing: each text message is recorded (number and text) in SENT and, when the system
// property sms.log names a file, appended to it as "number<TAB>text". An address whose number is
// not all digits is refused, as a radio would.
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
	/** Each message sent, as {number, text}. */
	public static final Vector SENT = new Vector();

	public javax.microedition.io.Connection open(String name) throws IOException {
		return new Connection();
	}

	public Message newMessage(String type) {
		return newMessage(type, null);
	}

	public Message newMessage(String type, final String address) {
		return new TextMessage() {
			private String to = address;
			private String text;

			public String getAddress() {
				return to;
			}

			public void setAddress(String address) {
				to = address;
			}

			public Date getTimestamp() {
				return null;
			}

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String payload) {
				text = payload;
			}
		};
	}

	public int numberOfSegments(Message message) {
		// This is always 1 here, whatever the text length; JSR 120 counts the segments a long
		// message would need.
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS stand-in receives nothing");
	}

	public void send(Message message) throws IOException {
		String number = message.getAddress().substring("sms://".length());
		if (!number.matches("\\+?[0-9]+")) {
			throw new IllegalArgumentException("bad number " + number);
		}
		String text = ((TextMessage) message).getPayloadText();
		SENT.addElement(new String[] { number, text });
		String log = System.getProperty("sms.log");
		if (log != null) {
			FileWriter out = new FileWriter(log, true);
			out.write(number + "\t" + text + "\n");
			out.close();
		}
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}
}
