/*
 * Exercises the protocol classes without the UI. A SessionRequest body decodes back to its
 * packets, and a reply Envelope opens only with the matching reply key. Re-storing keys under a
 * new PIN moves the request-key lock to that PIN, and history packets written by DataWriter parse
 * back through BlockFactory. It also checks CryptoRandom.nextLong and the Luhn and Verhoeff digit
 * checks. Only the first test starts the host; the others build Personalization objects directly
 * from K, R and SALT.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

import bank.CipherHelper;
import bank.MBank;
import bank.Personalization;
import bank.SessionRequest;

public class WireTest
{
    /**
     * Fixed key material, so keys read back after storing can be compared byte for byte with
     * these.
     */
    private static final byte[] K = ByteEncoder.combine(null, DataWriter.encodeString("request key"));
    private static final byte[] R = ByteEncoder.combine(null, DataWriter.encodeString("reply key"));
    private static final byte[] SALT = DataWriter.encodeString("salt");

    private static Vector strings(String a, String b)
    {
        Vector v = new Vector();
        v.addElement(new StringParam(a));
        v.addElement(new StringParam(b));
        return v;
    }

    /**
     * The password is set only for the storeKeys call and cleared after it, so later reads must
     * supply the PIN themselves, as the PIN-change test does.
     */
    private static Personalization keysStored(String password)
    {
        Personalization p = new Personalization();
        p.password = password;
        p.storeKeys(K, R, SALT);
        p.password = null;
        return p;
    }

    /** Needs RMS (PersistentRandom.saveSeed in buildBody) and the settings: runs under the headless host. */
    @Test
    public void requestBuiltBySessionRequestIsReadByTheBank() throws Exception
    {
        bank.Emu.start();
        int session = MBank.settings.getInt("_SESSION", 0);
        Personalization device = new Personalization();
        device.loadWithPin("zeropin");
        SessionRequest request = new SessionRequest(device, new ParamPacket(strings("BALANCE", "x")),
                new Credentials("dev1", "m1"), "zeropin", false, null, null);

        // The body decodes with a key made from "zeropin" the same way K and R are made from their
        // strings. The midletId checked below comes from the Credentials passed to the request.
        Message m = MessageEncoder.decode(request.buildBody(),
                ByteEncoder.combine(null, DataWriter.encodeString("zeropin")));

        assertEquals("m1", m.header.midletId);
        ParamPacket packet = (ParamPacket) m.elements.elementAt(0);
        assertEquals(3, packet.type);
        assertEquals("BALANCE", ((StringParam) packet.params.elementAt(0)).getValue());
        assertEquals("x", ((StringParam) packet.params.elementAt(1)).getValue());
        // The session number read before the request was built is the one the request carries.
        assertEquals(session, ((IntElement) m.elements.elementAt(1)).value);
    }

    @Test
    public void replyEnvelopeDecodesWithTheReplyKeyOnly()
    {
        Vector packets = new Vector();
        packets.addElement(new SessionId(7, 0));
        packets.addElement(new Payload("BALANCE", "100.00"));
        // The reply is sealed with R alone; the first decode is given a Personalization holding R
        // as its reply key.
        byte[] body = new Envelope(packets).toBytes(R);

        Envelope e = EnvelopeDecoder.decode(body, new CipherHelper(keysStored(null)), false);
        assertEquals(7, ((SessionId) e.packets.elementAt(0)).id);
        assertEquals("100.00", ((StringParam) ((Payload) e.packets.elementAt(1)).params.elementAt(1)).getValue());

        Personalization other = new Personalization();
        other.loadWithPin("other");
        try
        {
            // A Personalization loaded with another PIN must fail with CryptoException; fail()
            // catches the case where decoding succeeds.
            EnvelopeDecoder.decode(body, new CipherHelper(other), false);
            fail();
        }
        catch (CryptoException expected)
        {
        }
    }

    @Test
    public void pinChangeLocksTheRequestKeyUnderTheNewPin()
    {
        Personalization p = keysStored("1111");
        Personalization.currentPin = "1111";
        // With currentPin set to the old PIN, decryptKeys returns the plain request key.
        byte[] plain = p.decryptKeys(null);
        p.password = "2222";
        // The stored reply key and salt go back in the same positions as R and SALT in keysStored,
        // so only the PIN that locks the request key changes.
        p.storeKeys(plain, p.getKeyParams(), p.getPasswordKey());
        p.password = null;

        assertEquals(ByteEncoder.toHex(K), ByteEncoder.toHex(p.keyFor("2222")));
        assertEquals(ByteEncoder.toHex(R), ByteEncoder.toHex(p.getKey()));
        try
        {
            p.keyFor("1111");
            fail();
        }
        catch (CryptoException expected)
        {
        }
    }

    @Test
    public void nextLongHasBothHalves()
    {
        long n = new bank.CryptoRandom().nextLong();
        // Both the high and the low 32-bit halves must be nonzero.
        assertTrue(n >>> 32 != 0 && (int) n != 0);
    }

    @Test
    public void luhnAndVerhoeffChecks()
    {
        // Changing only the last digit of a valid number makes each check fail.
        assertTrue(ByteEncoder.checkLuhn("79927398713"));
        assertFalse(ByteEncoder.checkLuhn("79927398710"));
        assertTrue(ByteEncoder.checkVerhoeff("2363"));
        assertFalse(ByteEncoder.checkVerhoeff("2364"));
    }

    @Test
    public void historyPacketsRoundTripThroughBlockFactory()
    {
        DataWriter w = new DataWriter();
        w.writeString(null);
        new Payload(strings("PAY", "-5")).writeTo(w);
        SessionId s = new SessionId(300, 2);
        s.sessionType = 1;
        s.writeTo(w);

        ByteStream in = new ByteStream(w.toByteArray());
        // The null string written first reads back as an empty one.
        assertEquals("", in.readString());
        Payload p = (Payload) BlockFactory.parse(in);
        assertEquals("PAY", p.getOperation());
        assertEquals("-5", ((StringParam) p.params.elementAt(1)).getValue());
        SessionId back = (SessionId) BlockFactory.parse(in);
        assertEquals(300, back.id);
        assertEquals(2, back.status);
        // sessionType, set apart from the constructor, survives the round trip as well.
        assertEquals(1, back.sessionType);
        // Nothing is left over, so each parse consumed exactly its own packet.
        assertEquals(0, in.available());
    }
}
