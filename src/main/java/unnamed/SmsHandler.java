/*
 * Receives SMS messages, rebuilds multipart binary bodies, decodes them into packets and applies
 * each packet to the app's settings, key store, history and screens. receiveMessage sends text
 * messages straight to an alert and binary ones to processPayload, which reassembles parts,
 * handles plain-text bodies, decodes the envelope and passes the packet list to
 * processPersonalization. That method needs a type 2 packet; it applies it first, then feeds the
 * rest one by one to handleContainer, and finally shows the summary and any menu update. A session
 * packet kept in the static pendingSession is consumed by the next payload form, and multipart
 * fragments wait in a static table shared by all handlers. Failures end in alerts, most over the
 * error screen, and most are also logged as system history entries.
 */
package unnamed;

import bank.MBank;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;


public class SmsHandler implements bank.Page, CommandListener {

	/**
	 * Set when a type 13 packet arrives; nothing in this class reads it back.
	 */
	protected boolean clearRequested = false;

	/**
	 * Holds the device keys; personalization, server-key and PIN-change packets write into it, and
	 * the cipher helper built in processPayload reads it.
	 */
	public bank.Personalization keyStore = new bank.Personalization();

	bank.Page backScreen;

	bank.Page homeScreen;

	bank.Page errorScreen;

	/**
	 * Wait screen shown by goBack; processPayload puts multipart progress such as [1/3] in its
	 * title.
	 */
	FormWrapper waitForm;

	Command okCommand;

	/**
	 * Set whenever menu, hidden-form or locale data changes during one processPersonalization run;
	 * showMenuUpdate acts only when it is true.
	 */
	public boolean menuDirty = false;

	/**
	 * Set when a list packet changes _locale; makes showMenuUpdate pass 7 instead of 3 and
	 * replaces the parameter-refresh note with a forced menu update.
	 */
	public boolean extendedMenu = false;

	/**
	 * Wall-clock time of the last receiveMessage call, set even when no message is then read.
	 */
	public static long lastReceiveTime =0;

	/**
	 * First byte that marks a binary body as one fragment of a multipart message.
	 */
	private static final int MULTIPART_MARKER = 3;

	/**
	 * Session from the latest type 16 packet, shared by all handlers; the next type 4 payload
	 * attaches it to its form and history entry and then clears it.
	 */
	private static SessionId pendingSession = null;

	/**
	 * Created on first use by getDateTimeString and reused afterwards.
	 */
	private static DateTokens dateFormatter = null;

	/**
	 * Maps the message id byte to an array of fragment slots, one per part; an entry is removed
	 * once every slot is filled and joined.
	 */
	private static Hashtable multipartBuffers = new Hashtable();

	/**
	 * Records a text as a SYS history entry under the session number stored in _SESSION (0 when
	 * unset) and saves history; any exception is swallowed so callers do not see it.
	 */
	public static void logSystemMessage(String message) {
		System.out.println(new StringBuffer().append("addSystemMessage:")
				.append(message).toString());
		try {

			bank.HistoryScreen.addEntry(null, new Payload("SYS", message),
					new SessionId(MBank.settings
							.getInt("_SESSION", 0)),
					"SYS", "");
			bank.HistoryScreen.saveHistory();
		} catch (Exception e) {
			bank.Log.debug();
		}
	}

	public final void onVisibility(boolean visible) {
	}

	/**
	 * Formats the current time with the $SysDateTimeFmt template; the calendar is refreshed on
	 * each call because the formatter object is shared.
	 */
	public static String getDateTimeString() {
		if (dateFormatter == null)
			dateFormatter = new DateTokens();
		DateTokens d = dateFormatter;
		d.calendar = Calendar.getInstance();
		return d.expandTemplate(bank.Strings.get("$SysDateTimeFmt"), true);
	}

	public SmsHandler() {

	}

	/**
	 * Builds the wait form with the shared back command and registers this instance as the SMS
	 * listener's handler, so incoming messages are routed here from construction on.
	 */
	public SmsHandler(bank.Page backScreen, bank.Page homeScreen,
			bank.Page errorScreen) {
		this.backScreen = backScreen;
		this.homeScreen = homeScreen;
		this.errorScreen = errorScreen;
		waitForm = new FormWrapper(bank.Strings.get("$WaitCap"));
		waitForm.append(bank.Strings.get("$TWaitAns"));
		okCommand = MBank.backCommand;
		waitForm.addCommand(okCommand);

		waitForm.setCommandListener(this);
		MBank.smsListener.handler = this;
	}

	public final void show() {
		goBack();
	}

	/**
	 * Re-registers this handler, then leaves the error screen if it is showing, otherwise displays
	 * the wait form.
	 */
	public void goBack() {
		MBank.smsListener.handler = this;

		if (MBank.display.getCurrent() == errorScreen.getDisplayable()) {
			backScreen.goBack();
		} else {
			MBank.setCurrent(getDisplayable());
		}
	}

	/**
	 * Also claims the listener, so code that only asks for the screen still makes this the active
	 * handler.
	 */
	public Displayable getDisplayable() {
		MBank.smsListener.handler = this;
		return waitForm;
	}

	/**
	 * The back command returns to backScreen, falling back to the start screen when none was
	 * given.
	 */
	public void commandAction(Command cmd, Displayable source) {
		if (cmd == okCommand) {
			if (backScreen == null)
				backScreen = MBank.startScreen;
			backScreen.goBack();
		}
	}

	/**
	 * Reads a message from the connection when none is passed; text messages become an info alert
	 * and count toward messageCount, binary ones go to processPayload, which does its own counting
	 * once a body is complete. An IOException shows $Err101 followed by the exception text.
	 */
	public final void receiveMessage(MessageConnection connection,
			Message message) {
		lastReceiveTime = System.currentTimeMillis();
		try {
			try {
				if (message == null) {
					message = connection.receive();
				}
				if (message == null) {
					return;
				}

				StringBuffer b = null;
				if (message instanceof TextMessage) {
					new StringBuffer()
							.append(message.getAddress()).append(": ")
							.append(((TextMessage) message).getPayloadText())
							.toString();

					showMessage(((TextMessage) message).getPayloadText(),
							backScreen);
					MBank.messageCount++;
					MBank.settings.save();
					return;
				} else {
					b = new StringBuffer();
					byte[] body = ((BinaryMessage) message).getPayloadData();
					new StringBuffer()
							.append(message.getAddress()).append(", : ")
							.append(b).toString();
					processPayload(body);
				}
			} catch (IOException e) {
				showMessage(new StringBuffer().append(bank.Strings.get("$Err101"))
						.append(e.getMessage()).toString(), backScreen);
			}

		} finally {
		}
	}

	/**
	 * Shows an info alert that returns to the back page's screen, or to the home screen when that
	 * page has no displayable, then logs the text to history.
	 */
	private void showMessage(String message, bank.Page back) {
		bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle, message, null,
				AlertType.INFO);
		alert.setTimeout(-2);
		Displayable backDisplayable = back.getDisplayable();
		if (backDisplayable == null) {
			MBank.showAlert(alert.getAlert(), homeScreen
					.getDisplayable());
		} else {
			MBank.showAlert(alert.getAlert(), backDisplayable);
		}
		logSystemMessage(message);
	}

	/**
	 * Handles one binary body: multipart fragments are buffered until complete, then the whole
	 * body is either shown as plain text or decoded and applied. Vibration, the message counter
	 * and the settings save happen only once a full body is ready.
	 */
	public synchronized void processPayload(byte[] body) {
		byte[] fullBody = body;

		// Multipart message: [marker, id, part count, part number, data...]
		if ((body.length > 4) && (body[0] == MULTIPART_MARKER)) {
			Byte id = new Byte(body[1]);
			// The masks read count and number as 0..255 rather than as signed bytes.
			int parts = body[2] & 0x0ff;
			int num = body[3] & 0x0ff;
			Object[] segments;

			// Drops fragments whose number is outside 1..parts; a part count of 0 always fails
			// here.
			if (num < 1 || num > parts) {
				return;
			}

			if (!multipartBuffers.containsKey(id)) {
				segments = new Object[parts];
				multipartBuffers.put(id, segments);
			} else {
				segments = (Object[]) multipartBuffers.get(id);
				// A stored array of a different size belongs to an earlier message with the same
				// id, so its fragments are discarded.
				if (segments.length != parts) {
					segments = new Object[parts];
					multipartBuffers.put(id, segments);
				}
			}

			byte[] buf = new byte[body.length - 4];
			System.arraycopy(body, 4, buf, 0, buf.length);
			// A repeated part number simply overwrites its slot.
			segments[num - 1] = buf;
			if (waitForm != null)
				waitForm.setTitle("[" + num + "/" + parts + "]"
						+ bank.Strings.get("$WaitCap"));

			// Sums lengths while checking every slot; the first empty slot stops the check and the
			// method returns to wait for more fragments. Example: parts of 3 and 5 bytes give a
			// total of 8.
			boolean allPartsReceived = true;
			int total = 0;
			for (int i = 0; i < parts; i++) {
				if (segments[i] == null) {
					allPartsReceived = false;
					break;
				}

				total += ((byte[]) segments[i]).length;
			}

			if (allPartsReceived) {
				fullBody = new byte[total];

				int offset = 0;
				// Copies the parts in order and frees each slot, then removes the id so a later
				// message with the same id starts empty.
				for (int i = 0; i < parts; i++) {
					byte[] segment = (byte[]) segments[i];
					System.arraycopy(segment, 0, fullBody, offset,
							segment.length);
					offset += segment.length;
					segments[i] = null;
				}
				multipartBuffers.remove(id);
			} else {
				return;
			}
		}

		// Reached once per complete body: a single-part message or the last missing fragment.
		MBank.display.vibrate(300);
		MBank.messageCount++;
		MBank.settings.save();
		// Error alert timeout, raised from 10000 to 100000 in crypto mode.
		int timeout = 10000;

		if (bank.BaseScreen.cryptoMode == true) {
			timeout = 100000;
		}
		// A leading -1 byte marks an unencrypted text message
		if (fullBody != null && fullBody.length > 0 && fullBody[0] == -1) {
			ByteStream dataInputStream = new ByteStream(fullBody);
			// The two read calls step past the header before the text line; a FormException while
			// reading shows $Err150 over the error screen instead.
			try {
				dataInputStream.read();
				dataInputStream.read();
				String msgBody = dataInputStream.readLine();

				showMessage(msgBody, backScreen);
				return;
			} catch (FormException t) {
				String msgBody = bank.Strings.get("$Err150");
				logSystemMessage(msgBody);
				bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle,
						msgBody, null, AlertType.ERROR);
				alert.setTimeout(timeout);

				MBank.showAlert(alert.getAlert(),
						errorScreen.getDisplayable());
				return;
			}

		}

		// Mode 0 is set before decoding; the catch blocks below append helper.getNext().describe()
		// to their messages.
		bank.CipherHelper helper = new bank.CipherHelper(keyStore);

		helper.setMode(0);
		try {
			Envelope inPacket = null;
			// In test mode the last decode flag is always false; otherwise it is true only for an
			// AlternateSmsHandler.
			if (MBank.testMode == true) {
				inPacket = EnvelopeDecoder.decode(fullBody, helper, false);
			} else {
				inPacket = EnvelopeDecoder.decode(fullBody, helper,
						(this instanceof AlternateSmsHandler));
			}
			Vector packets = inPacket.packets;
			// A decoded envelope with no packets is reported as $Err102 rather than ignored.
			if (packets != null && packets.size() > 0) {
				processPersonalization(packets, inPacket, helper);
			} else {
				String txt = bank.Strings.get("$Err102");
				logSystemMessage(txt);
				bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle, txt,
						null, AlertType.ERROR);
				alert.setTimeout(timeout);
				MBank.showAlert(alert.getAlert(),
						errorScreen.getDisplayable());
			}
		} catch (CryptoException e) {
			bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle, bank.Strings
					.get("$Err103")
					+ " [" + helper.getNext().describe() + "]", null,
					AlertType.ERROR);
			alert.setTimeout(timeout);
			MBank.showAlert(alert.getAlert(),
					errorScreen.getDisplayable());
		} catch (MessageException e) {
			String txt = bank.Strings.get("$Err107");
			txt += "" + e.getMessage();
			logSystemMessage(txt);
			bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle,
					bank.Strings.get("$Err107"), null, AlertType.ERROR);
			alert.setTimeout(timeout);

			MBank.showAlert(alert.getAlert(),
					errorScreen.getDisplayable());
		} catch (FormException t) {
			// Builds a diagnostic with crc and length; the hex body is added only for bodies under
			// 1000 bytes, and goes into the alert only in crypto mode, otherwise into the history
			// log alone. Example: a 500-byte body outside crypto mode shows '... len:500' and logs
			// '... len:500 body:<hex>'.
			int crc = ByteEncoder.crc(fullBody);
			StringBuffer sb = new StringBuffer().append(bank.Strings.get("$Err104"))
					.append(" [").append(helper.getNext().describe()).append("]");
			sb.append(" crc:").append(crc);
			sb.append(" len:").append(fullBody.length);
			String msgBody = sb.toString();
			String msgHex = "";
			if (fullBody.length < 1000) {
				msgHex = new StringBuffer().append(" body:").append(
						ByteEncoder.toHex(fullBody)).toString();
			}
			if (bank.BaseScreen.cryptoMode == true) {
				msgBody = new StringBuffer().append(msgBody).append(msgHex)
						.toString();
				msgHex = "";
			}
			logSystemMessage(new StringBuffer().append(msgBody).append(msgHex)
					.toString());
			bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle,
					msgBody, null, AlertType.ERROR);
			alert.setTimeout(-2);

			MBank.showAlert(alert.getAlert(),
					errorScreen.getDisplayable());
		} catch(OutOfMemoryError t) {
			// Out-of-memory gets a fixed alert with a built-in fallback text and timeout -2, the
			// Alert.FOREVER value; no diagnostic is built and nothing is logged.
			Alert alert = new Alert(MBank.appTitle, bank.Strings
					.get(
							"$TErrorOutOfMemory",
							"На Вашем телефоне недостаточно памяти для выполнения операции"),
					null, AlertType.ERROR);
			alert.setTimeout(-2);
			MBank.showAlert(alert, errorScreen.getDisplayable());
		} catch(Exception t) {
			// Remaining exceptions add the exception class and free memory to the diagnostic,
			// under the same hex-size and crypto-mode rules as above.
			StringBuffer sb = new StringBuffer().append(bank.Strings.get("$Err109"))
					.append(" [").append(helper.getNext().describe()).append("]");
			sb.append(" crc:").append(ByteEncoder.crc(fullBody))
					.append(" len:").append(fullBody.length);

			String msgBody = sb.toString();
			String msgHex = new StringBuffer().append(" ex:")
					.append(t.getClass().getName()).append(" mem:")
					.append(MBank.freeMemory()).toString();
			if (fullBody.length < 1000) {
				msgHex = new StringBuffer().append(msgHex).append(" body:").append(
						ByteEncoder.toHex(fullBody)).toString();
			}
			if (bank.BaseScreen.cryptoMode == true) {
				msgBody = new StringBuffer().append(msgBody).append(msgHex)
						.toString();
				msgHex = "";
			}
			logSystemMessage(new StringBuffer().append(msgBody).append(msgHex)
					.toString());
			bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle,
					msgBody, null, AlertType.ERROR);
			alert.setTimeout(timeout);

			MBank.showAlert(alert.getAlert(),
					errorScreen.getDisplayable());
		} catch (Throwable t) {
			// Errors other than out-of-memory get a short diagnostic formatted through
			// MBank.errorMessage with $Err113; nothing is logged to history.
			String s = MBank.appTitle;
			StringBuffer sb = new StringBuffer();
			sb.append(" [").append(helper.getNext().describe()).append("]");
			sb.append(" crc:").append(ByteEncoder.crc(fullBody));
			sb.append(" len:").append(fullBody.length);
			sb.append(" cn:").append(t.getClass().getName());
			String msg = sb.toString();
			msg = MBank.errorMessage(msg, "$Err113");

			bank.AlertHolder alert = new bank.AlertHolder(s, msg, null,
					AlertType.ERROR);
			alert.setTimeout(timeout);

			MBank.showAlert(alert.getAlert(),
					errorScreen.getDisplayable());

		}
	}


	/**
	 * Applies a decoded packet list. The last type 2 packet found is the personalization block;
	 * without one, $Err105 is shown and no packet is applied.
	 */
	public void processPersonalization(Vector packets, Envelope inPacket,
			bank.CipherHelper helper) {
		pendingText = "";
		menuDirty = false;
		int personalizationIndex = -1;

		// The loop keeps overwriting, so with several type 2 packets the last one wins; earlier
		// ones later reach handleContainer and report $Err108.
		for (int i = 0; i < packets.size(); i++) {
			Packet packet = (Packet) packets.elementAt(i);
			if (packet.type == 2) {
				personalizationIndex = i;
			}
		}

		if (personalizationIndex != -1) {
			if (((Packet) packets.elementAt(personalizationIndex)).type == 2) {

				try {
					// Hides the personalization form by appending 'hideForm_00_personalize,true;'
					// to the hideForms list.
					String hid = MBank.settings.get("hideForms", "");
					String hideKey = "hideForm_00_personalize";
					String hideValue = "true";
					new StringBuffer().append("hideForm:")
							.append(hideKey).toString();
					bank.Log.debug();
					hid += hideKey + "," + hideValue + ";";
					menuDirty = true;
					MBank.settings.put("hideForms", hid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				MBank.personalized = true;
				// Choice-table states are stored before the new keys are written.
				saveFormStates();
				SecureBlock personalizationPacket = (SecureBlock) packets
						.elementAt(personalizationIndex);
				// Stores the keys from the personalization block and persists them at once.
				keyStore.storeKeys(
						personalizationPacket.keys,
						personalizationPacket.keyParams,
						personalizationPacket.passwordKey);
				keyStore.save();

				String cleanFavouritesAndAllHistory = MBank.settings
						.get("_cleanFavouritesAndAllHistory");
				boolean clean = "true".equals(cleanFavouritesAndAllHistory);
				if (clean) {
					bank.HistoryScreen.resetHistory();
				}

				// _DeleteCardList names card stores joined by '+', e.g. 'a+b' clears stores a and
				// b; stores that fail to open are skipped.
				String deleteCardList = MBank.settings.get(
						"_DeleteCardList", "");
				if (deleteCardList != null && !"".equals(deleteCardList)) {
					String[] deleteCardStoreList = MBank.split(deleteCardList,
							"+");
					for (int i = 0; i < deleteCardStoreList.length; i++) {
						bank.CardStore reader = null;
						try {
							reader = bank.CardStore
									.open(deleteCardStoreList[i]);
						} catch (RecordStoreException e) {
							reader = null;
						}
						if (reader != null)
							reader.clear();
					}
				}

				// Detaches this handler from the SMS listener.
				MBank.smsListener.handler = null;

				MBank.settings.put("_midletId",
						personalizationPacket.midletId.getValue());
				// Starts the summary with $TPersOk; handleContainer appends its notes to it on new
				// lines.
				pendingText = bank.Strings.get("$TPersOk");
				logSystemMessage(pendingText);
				// The personalization packet is removed first so the loop sees only the others,
				// handled front to back in their received order.
				packets.removeElementAt(personalizationIndex);

				while (packets.size() > 0) {
					Packet packet = (Packet) packets.elementAt(0);

					handleContainer(packet);
					packets.removeElementAt(0);
				}

				// Cleared after the loop, so a type 14 packet in the same message still finds the
				// encrypted keys.
				bank.Personalization.encryptedKeys = null;

				// The root menu becomes both the start and home screen, so the alert below returns
				// there.
				MBank.startScreen = MBank.rootMenu;
				bank.IdleLogoffTimer.clearLoggedOff();
				homeScreen = MBank.rootMenu;
				MBank.rootMenu.parent = null;

				bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle,
						pendingText, null, AlertType.INFO);
				alert.setTimeout(-2);

				MBank.showAlert(alert.getAlert(),
						homeScreen.getDisplayable());

				// Runs after the summary alert; it may show another alert when menu data changed.
				showMenuUpdate(pendingText);


			}
		} else {
			bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle,
					bank.Strings.get("$Err105"), null, AlertType.ERROR);
			alert.setTimeout(10000);
			MBank.showAlert(alert.getAlert(),
					errorScreen.getDisplayable());
		}

	}

	/**
	 * Acts only when menuDirty. With freeMemory below 80 it shows alert kind 2 over the home
	 * screen and does not count the update; otherwise it increments _menuUpdates, e.g. '4' becomes
	 * '5' and a missing value becomes '1', and shows pendingText with kind 7 after a locale change
	 * or 3 otherwise.
	 */
	protected final void showMenuUpdate(String pendingText) {
		if (menuDirty) {
			System.out.println("Menu mem:" + MBank.freeMemory());

			if (MBank.freeMemory() < 80) {

				new bank.MessageAlert(MBank.instance, null, homeScreen
						.getDisplayable(), 2);
				return;
			}

			String updates = MBank.settings.get(
					"_menuUpdates", "0");
			int counter = MBank.parseInt(updates, 0) + 1;
			MBank.settings
					.put("_menuUpdates",
							"" + counter);

			if (extendedMenu) {
				new bank.MessageAlert(MBank.instance, pendingText, 7);
			} else {
				new bank.MessageAlert(MBank.instance, pendingText, 3);
			}
		}
	}

	/**
	 * Applies one non-personalization packet chosen by its type byte; branches cast the packet to
	 * the class matching that type. Unknown types and type 2 show an error alert.
	 */
	public final void handleContainer(Packet packet) {
		int packetId = packet.type;
		if (packetId == 4) {
			Payload p = (Payload) packet;
			// Parameters from index 1 on are joined with trailing spaces, e.g. [K, a, b] gives 'a
			// b '; index 0 is the form key.
			String params = "";
			for (int i = 1; i < p.params.size(); i++) {
				StringParam param = (StringParam) p.params.elementAt(i);
				new StringBuffer().append("param")
						.append(i).append("=").append(param.getValue()).toString();
				bank.Log.debug();
				params += param.getValue() + " ";
			}
			errorShown = true;

			String key = ((StringParam) p.params.elementAt(0))
					.getValue().trim();
			// _CHECKPSW only re-shows the start screen and clears the logged-off state.
			if (key.equals("_CHECKPSW")) {
				MBank.startScreen.onVisibility(true);
				bank.IdleLogoffTimer.clearLoggedOff();
				return;
			}
			// Form lookup tries key-1, then key, then the generic 'T' form; for key PAY that is
			// PAY-1, PAY, T.
			bank.FormScreen result = (bank.FormScreen) bank.BaseScreen
					.findByKey(key + "-1");
			if (result == null) {
				result = (bank.FormScreen) bank.BaseScreen.findByKey(key);
			}
			if (result == null) {
				result = (bank.FormScreen) bank.BaseScreen.findByKey("T");
			}

			// With no form at all, the joined parameters are shown as a plain info alert and the
			// handler detaches.
			if (result == null) {
				bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle,
						params, null, AlertType.INFO);
				alert.setTimeout(-2);
				MBank.showAlert(alert.getAlert(), homeScreen
						.getDisplayable());
				MBank.smsListener.handler = null;
				return;
			}

			// History gets the payload with the pending session before the form is filled.
			bank.HistoryScreen.addEntry(null, p, pendingSession, key, "");
			bank.HistoryScreen.saveHistory();

			result.createForm();
			result.setParamsWithSession(p.params, pendingSession, p);
			// The session serves one payload only.
			pendingSession = null;
			result.setParents(homeScreen, this);

			if (result instanceof bank.FormScreen) {
				Item next = null;
				// Focuses the first form item when the form has one.
				if (result.form != null && result.form.size() >= 1) {
					next = result.form.get(0);
				}
				if (next != null) {
					MBank.focusItem(next);
				}

			}
			MBank.setCurrent(result.getDisplayable());

		} else if (packetId == 7) {
			MenuMessage menuMessage = (MenuMessage) packet;
			appendMessage(bank.Strings.get("$TMenuRef"));
			// A menu that cannot be stored turns into an IllegalArgumentException, which
			// propagates out of this method.
			try {
				bank.Platform.saveMenu(menuMessage.payload);
			} catch (RecordStoreException e) {
				throw new IllegalArgumentException("Menu not saved");
			}
			menuDirty = true;
			if (homeScreen instanceof bank.BaseScreen) {
				MBank.menuName = ((bank.BaseScreen) homeScreen).name;
			}
			// Drops the reference to the stored bytes once saved.
			menuMessage.payload = null;
		} else if (packetId == 5) {
			bank.Log.debug();

			// elements and values are read as parallel lists: the name at index i pairs with the
			// value at index i, and every pair is saved to settings.
			ListValue lv = (ListValue) packet;

			String hid = MBank.settings.get("hideForms", "");
			for (int i = 0; i < lv.elements.size(); i++) {
				String lastLocale = "";
				String paramName = ((StringParam) lv.elements.elementAt(i))
						.getValue();
				new StringBuffer().append("param:")
						.append(paramName).toString();
				bank.Log.debug();
				if ("_myphone"
						.equalsIgnoreCase(paramName)) {
					String myphe = ((StringParam) lv.values.elementAt(i))
							.getValue();
					// Keep only the last ten digits of the number
					if (myphe != null && myphe.length() > 10) {
						// Example: a 12-character number keeps its last 10 characters.
						myphe = myphe.substring(myphe.length() - 10);
					}
					new StringBuffer().append("_myphone:")
							.append(myphe).toString();
					bank.Log.debug();

					RangeLookup rl = new RangeLookup();
					String operatorCode = rl.lookup(myphe);
					if (operatorCode != null) {
						// Anything from '[' on is cut from the operator code, e.g. 'ABC[1]'
						// becomes 'ABC', which then names the menu form.
						int bi = operatorCode.indexOf('[');
						if (bi != -1) {
							operatorCode = operatorCode.substring(0, bi);
						}
						bank.FormScreen menuItem = (bank.FormScreen) bank.BaseScreen
								.findByKey(operatorCode);
						if (menuItem != null) {
							try {
								// Adds a favourites entry built as '#', code, code, phone, amount
								// ($MyPhoneSum, default 100), titled $TMyPhone or a fallback with
								// the form title.
								Vector t = new Vector();
								t.addElement(new StringParam("#"));
								t.addElement(new StringParam(operatorCode));
								t.addElement(new StringParam(operatorCode));
								t.addElement(new StringParam(myphe));
								t.addElement(new StringParam(bank.Strings.get(
										"$MyPhoneSum", "100")));
								bank
										.HistoryScreen.addEntry(new Payload(t),
												null, new SessionId(0),
												operatorCode, bank.Strings.get(
														"$TMyPhone",
														"Мой мобильный "
																+ menuItem.title));
								bank.HistoryScreen.saveHistory();
							} catch (Exception e) {
								new StringBuffer().append(
										"auto add to fav by phone error! ")
										.append(e.toString()).toString();
								bank.Log.debug();
							}
						} else {
							new StringBuffer().append(
									"Operator ").append(operatorCode).append(
									" not found in menu").toString();
							bank.Log.debug();
						}
					} else {
						new StringBuffer().append(
								"Operator not found for ").append(myphe)
								.toString();
						bank.Log.debug();
					}
				}
				// A region filter also resets the locator categories to a fixed list.
				if ("current_filter.regions".equals(paramName)) {
					String v = ((StringParam) lv.values.elementAt(i))
							.getValue();
					MBank.settings.put("_locator_sett_reg", v);
					MBank.settings
							.put("_locator_sett_cat",
									"MOB;TEL;INET;CTV;ZKU;TRANSP;ELSE;");
				}
				if ("_locale".equals(paramName)) {
					// The previous locale is read before the new value overwrites it.
					lastLocale = MBank.settings.get(paramName);
				}
				String val = ((StringParam) lv.values.elementAt(i))
						.getValue();
				MBank.settings.put(paramName, val);
				// A changed locale sets extendedMenu, records the old value under _locale_old and
				// empties both choice-table caches.
				if ("_locale".equals(paramName)) {
					if (val.equals(lastLocale) == false) {
						extendedMenu = true;
						MBank.settings.put("_locale_old", lastLocale);
						MBank.changedChoiceTables = new Hashtable();
						MBank.choiceTables = new Hashtable();
						new StringBuffer().append(
								"new _locale:").append(val).append(" old:")
								.append(lastLocale).toString();
						bank.Log.debug();
					}
				}

				// hideForm_ names are appended to the hide list as 'name,value;' and mark the menu
				// dirty.
				if (paramName != null
						&& paramName.startsWith("hideForm_")) {
					new StringBuffer().append("hideForm:")
							.append(paramName).toString();
					bank.Log.debug();
					hid += paramName + "," + val + ";";
					menuDirty = true;
				}

			}
			// The hide list is written once after all pairs, keeping what was already stored.
			MBank.settings.put("hideForms", hid);
			// After a locale change the menu is forced dirty instead of adding the parameter note.
			if (!extendedMenu) {
				appendMessage(bank.Strings.get("$TParamRef"));
			} else {
				menuDirty = true;
			}

		} else if (packetId == 10) {
			ExtendedBlock block = (ExtendedBlock) packet;
			appendMessage(bank.Strings.get("$TOKRef"));
			byte[] serverKey = block.keyBytes;
			// Pad the key to 129 bytes, right-aligned after leading zero bytes
			if (block.keyBytes.length < 129) {
				byte[] padded = new byte[129];
				System.arraycopy(serverKey, 0, padded, 129 - serverKey.length, serverKey.length);
				serverKey = padded;
			}
			keyStore.storeServerKey(block.keyId, serverKey);
			keyStore.save();
		} else if (packetId == 14) {
			// PIN change needs newPin set beforehand; without it only a failure note is added and
			// the keys stay as they are.
			String pass = bank.Personalization.newPin;
			if (pass == null) {
				appendMessage(bank.Strings.get("$TPinuUpdateF"));
				return;
			}
			bank.Personalization.newPin = null;

			// Keys are decrypted while password still has its earlier value, then re-stored with
			// the new PIN as password and the existing params; password is cleared after the save.
			byte[] data = keyStore
					.decryptKeys(bank.Personalization.encryptedKeys);
			bank.Personalization.encryptedKeys = null;
			keyStore.password = pass;
			
			keyStore
					.storeKeys(data,
							keyStore.getKeyParams(),
							keyStore.getPasswordKey());
			keyStore.save();
			keyStore.password = null;
			MBank.rootMenu.parent = null;
			appendMessage(bank.Strings.get("$TPinuUpdate"));
		} else if (packetId == 13) {
			clearRequested = true;
			logSystemMessage(bank.Strings.get("$TCLRef"));
		} else if (packetId == 12) {
			BinaryBlock b = ((BinaryBlock) packet);
			// Seed bytes are optional, but the persistent seed is saved either way.
			if (b.seed != null)
				bank.CryptoRandom.getInstance().addSeed(b.seed);
			bank.PersistentRandom.saveSeed();
		} else if (packetId == 16) {
			bank.Log.debug();
			SessionId session = (SessionId) packet;
			// Kept for the next type 4 payload; a status of 0 also saves choice-table states.
			pendingSession = session;
			new StringBuffer().append("session=").append(
					session.id).toString();
			bank.Log.debug();
			new StringBuffer().append("sessionResult=").append(
					session.status).toString();
			bank.Log.debug();
			new StringBuffer().append("sessionType=").append(
					session.sessionType).toString();
			bank.Log.debug();

			if (session.status == 0) {
				saveFormStates();
			}
		} else if (packetId == 11) {
			bank.Log.debug();
			BlockRecord block = (BlockRecord) packet;
			// Only a block named phoneranges.bin is used, saved as the range table for
			// RangeLookup; other names are ignored.
			if ("phoneranges.bin".equals(block.name)) {
				RangeLookup.saveRanges(block.data);
				bank.Log.debug();
			}
		} else {
			String msg = bank.Strings.get("$Err106");
			// Type 2 here means an extra personalization packet, reported with $Err108.
			if (packetId == 2) {
				msg = bank.Strings.get("$Err108");
			}

			logSystemMessage(new StringBuffer().append(msg).append(" container:")
					.append(packetId).toString());
			bank.AlertHolder alert = new bank.AlertHolder(MBank.appTitle,
					msg, null, AlertType.ERROR);
			alert.setTimeout(4000);

			MBank.showAlert(alert.getAlert(),
					errorScreen.getDisplayable());

			errorShown = true;
		}
	}

	/**
	 * For each changed choice table, stores the keys whose value is 'true' as a ';'-terminated
	 * list under the table's name, e.g. {x=true, y=false} stores 'x;'. Order follows Hashtable
	 * enumeration. Any exception ends the save silently.
	 */
	private void saveFormStates() {
		try {
			Enumeration tableKeys = MBank.changedChoiceTables.keys();
			while (tableKeys.hasMoreElements()) {
				String key = (String) tableKeys.nextElement();
				Hashtable hashtable = (Hashtable) MBank.changedChoiceTables.get(key);
				Enumeration keys = hashtable.keys();
				String res = "";
				while (keys.hasMoreElements()) {
					String groupKey = (String) keys.nextElement();
					if ("true".equals(hashtable.get(groupKey))) {
						res += groupKey + ";";
					}
				}
				MBank.settings.put(key, res);
				new StringBuffer().append("save in ").append(key)
						.append(" res=").append(res).toString();
				bank.Log.debug();
			}
		} catch (Exception e) {
			bank.Log.debug();
		}
	}

	/**
	 * Summary text built during one processPersonalization run and shown in its final alert.
	 */
	String pendingText = "";

	/**
	 * Logs the note and adds it to pendingText, separated by a newline when text is already there.
	 */
	private void appendMessage(String msg) {
		logSystemMessage(msg);
		if (pendingText.equals("")) {
			pendingText = msg;
		} else {
			pendingText += "\n" + msg;
		}
	}

	/**
	 * Set by every type 4 packet and by every unknown-type alert.
	 */
	protected boolean errorShown;

}
