/*
 * Builds a session request body. A fresh 12-byte IV is set on the session, then the key element
 * and the saved "_SESSION" id (0 when unset) are wrapped with the cipher in a Message and encoded
 * with the url. After that the random seed is saved and the session is reset unless reuseSession
 * is set.
 */
package bank;

import java.util.Vector;

import unnamed.BaseRequest;
import unnamed.IntElement;
import unnamed.Message;
import unnamed.Credentials;
import unnamed.ByteEncoder;

public final class SessionRequest extends BaseRequest
{
	private Personalization session;
	private unnamed.MessageElement key;
	private Credentials cipher;
	String url;
	private boolean reuseSession;
	private String builtUrl;

	public SessionRequest(Personalization session, unnamed.MessageElement key, Credentials cipher, String url, boolean reuseSession, TemplateEngine protocol, TextElement network)
	{
		super(protocol, network);
		this.session = session;
		this.key = key;
		this.cipher = cipher;
		this.url = url;
		this.reuseSession = reuseSession;
	}

	public final byte[] buildBody()
			throws unnamed.BadMessageFormatException, unnamed.CryptoException
	{
		// The body is built once and cached, so the IV and session state are not regenerated on a
		// resend; a PIN typed anew (the url) builds it again.
		if (body != null && (url == builtUrl || url != null && url.equals(builtUrl)))
		{
			return body;
		}
		Vector elements = null;
		// The IV has to be set on the session before the CipherHelper is created from it.
		byte[] iv = ByteEncoder.randomBytes(12);
		session.setIv(iv);
		CipherHelper cipherHelper = new CipherHelper(session);
		elements = new Vector();
		elements.addElement(key);
		int sessionId = MBank.settings.getInt("_SESSION", 0);
		elements.addElement(new IntElement(sessionId));
		Message message = new Message(cipher, elements, 6);
		byte[] data = unnamed.MessageEncoder.encode(message, cipherHelper, url, iv);
		PersistentRandom.saveSeed();
		if (!reuseSession)
		{
			session.reset();
		}
		body = data;
		builtUrl = url;
		return data;
	}
}
