package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SMS message channel. Supports sending and receiving SMS messages.
 */
public final class SmsChannel extends ScreenContext implements ProgressOwner, Runnable
{
	// - data -------------------------------------------------------------------------------------------------------

	private volatile MessageConnection connection = null;
	/**
	 * Set by stop() to end the receive loop in run() after the current receive returns.
	 */
	private volatile boolean closing = false;
	/**
	 * Set by abort(); while true, sendSms refuses to send and onSendFinished skips its alerts,
	 * then clears it.
	 */
	private boolean aborted = false;

	/**
	 * Buffer for writing SMS messages
	 */
	private StringBuffer messageBuffer = new StringBuffer();

	// - code -------------------------------------------------------------------------------------------------------

	/**
	 * Constructor.
	 * 
	 * @param screenId unused, the screen id is fixed
	 * @param owner
	 */
	public SmsChannel(int screenId, ActionTarget owner)
	{
		super(
			700,
			owner
		);
	}


	private DataItem targetAddress = null; // destination address
	private String targetName = null; // destination name

	/**
	 * Stores the destination and posts the sending task.
	 * 
	 * @param targetName destination name [if null or empty, the destination's icon is used]
	 * @param alertText not used
	 * @param targetAddress destination item
	 */
	final public void startSend(String targetName, String alertText, DataItem targetAddress) {
		this.targetAddress = targetAddress;
		// An empty targetName falls back to the item's icon, so targetAddress must not be null
		// here.
		this.targetName = (targetName != null && targetName.length() > 0)? targetName:this.targetAddress.icon;
		owner.postTask(701, this);
	}


	/**
	 * Returns destination name with which data was sent last time.
	 * 
	 * @return destination name if it is defined, null if not
	 */
	final public String getDisplayName() {
		return targetName;
	}


	/**
	 * Builds the SMS text from the stored destination and sends it; startSend must have set
	 * targetAddress first.
	 */
	final public void sendSms(final String recipient, String message) {
		if (!aborted) {
			if (recipient != null && recipient.length() > 0) {
				final String r = recipient.trim();
				final String address;
				{
					final char[] chars = r.toCharArray();
					final int charsLength = chars.length;
		
					if (0 == charsLength) {
						address = new String(chars);
					} else {
						// Write index into chars; digits are compacted in place, so a "+" is kept
						// only while nothing has been written yet.
						int curPosition = 0;
						
						for (int i = 0; i < charsLength; i++) {
							final char c = chars[i];
		
							// only digits and a leading "+" are kept in an address 
							if (((c >= '0') && (c <= '9')) || (('+' == c) && (0 == curPosition))) {
								chars[curPosition++] = c;
							}
						}
						// Example: " +1 (555) 12-34" gives "+15551234"; a "+" after the first kept
						// character is dropped.
						address = new String(chars, 0, curPosition);
					}
				}

				if (message == null) {
					message = "";
				}
				// replace line breaks with spaces
				message = message.replace('\n', ' ');

				// Always false at this point, since this branch runs only when aborted was already
				// false.
				aborted = false;
				owner.setMode(1);
				owner.showProgress(this, Strings.get(136));

				((MenuHost)owner.getScreen(601)).onItemChanged(targetAddress);
	
	   			// reset buffer
				messageBuffer.setLength(0);

				// write header
				messageBuffer.append("TLM").append(' ').append('\n');

				// write message text followed by empty lines
				messageBuffer.append(message).append('\n');
				// The extra blank lines pad the text out to the record layout parseMessage reads:
				// detail, icon, hint, then an empty record.
				messageBuffer.append('\n').append('\n').append('\n');

				// write serialized destination item
				messageBuffer.append(targetAddress.type).append(';');
				// Type 13 carries a zoom field, which parseMessage reads only for type 13; both
				// sides must stay in step.
				if(13 == targetAddress.type) {
					messageBuffer.append(((DetailedAddressItem)targetAddress).zoom).append(';');
				}
				messageBuffer.append(targetAddress.tag).append(';');
				messageBuffer.append(targetAddress.value).append(';');
				// Trailing format code; parseMessage accepts only codes up to 2.
				messageBuffer.append(2);

				final String messageText = messageBuffer.toString(); // SMS message content

				// The send runs on its own thread, so this returns before the message has left.
				sendMessage(address, messageText, false);
			}	
			else {
				owner.showAlert(
					null,
					Strings.get(90),
					4,
					-1
				);
			}
		} else {
			owner.showMessage(
				null,
				Strings.format(92, "<app_name>", AppSettings.serverName),
				0
			);
		}
	}


	/**
	 * Sends the content to the address in a separate thread.
	 * 
	 * @param address
	 * @param content
	 * @param immediate
	 */
	public void sendMessage(final String address, final String content, final boolean immediate) {
		// An address that filtered down to nothing is dropped without any alert.
		if (address != null && address.length() >= 1) {
			SendThread sender = new SendThread(this, immediate, address, content);
			sender.start();
		}
	}


	public final void startListening() {
		closing = false;

		// Each call starts a new receive thread, so call stop() before calling it again.
		new Thread(this).start();
	}


	public final void stop() {
		closing = true;
		// Closing the connection unblocks a pending receive(), which then throws and ends run().
		closeConnection();
	}


	/**
	 * Parses a received SMS written in the format produced by sendSms.
	 * 
	 * @param phone
	 *            the address of the message's sender
	 * @param content
	 *            the content that was received in the message
	 * @return an initialized instance of ItemInfo, or null if the content could not be parsed
	 */
	private ItemInfo parseMessage(final String phone, final String content) {
		ItemInfo result = null;
		String from = "???";

		try {
			int dashPos;

			// parse sender, skipping the "sms://" prefix
			final String rawSender = phone.substring(6);

			from = ((dashPos = rawSender.indexOf(':')) > -1) ? rawSender.substring(0, dashPos) : rawSender;

			// check data format
			String format = content.substring(content.lastIndexOf(';') + 1);
			// The code after the last ';' must parse as a byte, or the message is rejected as
			// malformed.
			byte formatCode = Byte.parseByte(format);

			if (formatCode <= 2) {
				result = new ItemInfo();

				// set list type
				result.type = 0;
				result.label = from;


				// parse caption using scanner
				scanPos = content.indexOf('\n') + 1; // beginning of the second record

				// detail
				result.detail = readField(content, '\n');

				// icon
				String url = readField(content, '\n');

				// hint
				result.hint = readField(content, '\n');

				// skip the empty record
				readField(content, '\n');

				// type
				byte type = Byte.parseByte(readField(content, ';'));
				DataItem item;

				if (13 == type) {
					// zoom
					item = new DetailedAddressItem();
					int zoom = Integer.parseInt(readField(content, ';'));
					((DetailedAddressItem)item).zoom = zoom;
				} else if (15 == type) {
					item = new GroupContact();
				} else {
					item = new AddressItem(type);
				}
				// tag
				item.tag = Integer.parseInt(readField(content, ';'));

				// value
				item.value = Integer.parseInt(readField(content, ';'));

				if (13 == type) {
					((DetailedAddressItem)item).extra = result.hint;
				} else if (15 == type) {
					((GroupContact)item).name = result.hint;
				}
				item.icon = url;
				item.displayText = result.detail;
				result.item = item;
			}
		} catch (final Exception e) {
			// malformed content
			result = null;
		}

		// Any parse failure or format code above 2 alerts the user with the sender, or "???" if
		// even the sender could not be read.
		if (null == result) {
			// report a message in an unknown format
			final String wrongFormatStr = Strings.format(93, "<sender>", from);
			owner.showAlert(
				null,
				wrongFormatStr ,
				4,
				-1
			);
		}

		return result;
	}


	/**
	 * Current scan position in the parsed content.
	 */
	private int scanPos;

	/**
	 * Position of the last found delimiter.
	 */
	private int delimiterPos;

	/**
	 * Reads a single field from the record
	 * 
	 * @param content
	 *            the parsed text
	 * @param delim
	 *            the character ending the field
	 * @return field contents
	 */
	private String readField(final String content, final char delim) {
		String result = "";

		// Advances shared scan state, so fields must be read in exact record order.
		delimiterPos = content.indexOf(delim, scanPos);

		if (delimiterPos == -1) {
			delimiterPos = content.length();
		}
		// A missing or empty field yields "", and Integer.parseInt of that throws, making the
		// whole message rejected.
		if (delimiterPos > scanPos) {
			result = content.substring(scanPos, delimiterPos);
		}
		// Moves past the delimiter, which also moves past the end of content when no delimiter was
		// found.
		scanPos = delimiterPos + 1; // facilitate next search

		return result;
	}


	/**
	 * Closes the connection and nullifies it.
	 */
	private synchronized void closeConnection() {
		if (connection != null) {
			try {
				connection.close();
			} catch (final Throwable t) {
				// no-op
			}

			connection = null;
		}
	}


	/**
	 * Marks sending as aborted and resets the working mode.
	 */
	public final void abort(final boolean automatic) {
		aborted = true;

		owner.resetMode(1);
	}


	/**
	 * Receives SMS messages until stopped, and adds the parsed ones to the list screen.
	 */
	public final void run() {
		MessageConnection conn = null;
		try {
			String from = null;
			String message = null;

			// Listens on SMS port 16792; the sender must use the same port for messages to arrive
			// here.
			conn = (MessageConnection) Connector.open("sms://:16792");
			connection = conn;

			while (!closing) {
				Message receivedMessage;

				// Non-text messages are ignored.
				if ((receivedMessage = conn.receive()) instanceof TextMessage) {
					from = receivedMessage.getAddress();
					message = ((TextMessage) receivedMessage).getPayloadText();	
					// parse message
					ItemInfo result = parseMessage(from, message);

					if (result != null) {
						ItemInfo[] messages = new ItemInfo[1];
						messages[0] = result;
						
						((SmsListScreen)(owner).getScreen(702)).addItems(messages);
					}
				}
			}
		} catch (Exception exc) {
			// receiving stops
		} finally {
			synchronized (this) {
				if (connection == conn) {
					connection = null;
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (final Throwable t) {
					// no-op
				}
			}
		}
	}
    
    static void onSendFinished(SmsChannel self, Exception e, boolean send) {
        if (!self.aborted) {
            if (!send) {
                self.owner.setConnected(false);
            }
            // After a failure, server parameter 0x10 switches SMS off for later use.
            if(e != null && AppSettings.hasServerParam((short)0x10)) {
                StoredSettings.smsEnabled = false;
            }

            String msg = null;
            if (send) {
                if (e != null) {
                    msg = Strings.get(70);
					StoredSettings.smsNeedsRetry = true; 
                }
            } else {
                if (e == null) {
                    msg = Strings.get(87);
                } else if (e instanceof SecurityException) {
                    msg = Strings.get(88);
                } else {
                    msg = Strings.get(89);
                }
            }
            if (msg != null) {
                self.owner.showAlert(null, msg, 0, -1);
            }
            ActionTarget self1 = self.owner;
            if(self1.screenManager != null) {
                self1.screenManager.show(101);
            }
        }
        // Cleared in every case so the next send is not blocked.
        self.aborted = false;
    }
    

    static ActionTarget getController(SmsChannel smsChannel) {
        return smsChannel.owner;
    }

    static ActionTarget getOwner(SmsChannel smsChannel) {
        return smsChannel.owner;
    }
}
