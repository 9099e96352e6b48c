// Stands in for the bank's server: a small Java SE program on 127.0.0.1 that reads the device's requests with the
// project's own protocol classes (package unnamed), does the bank's work on its own in-memory accounts and answers
// with real replies. It serves POST /bank (device HTTP requests), POST /sms (the SMS relay of the SMS stand-in),
// GET /icons/<alias>.png (moved.png: a page pointing elsewhere) and GET /lists/<name>.txt.
// Start: java -cp <classes> bankstub.BankServer [port].
package bankstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.ByteEncoder;
import unnamed.ByteStream;
import unnamed.BinaryBlock;
import unnamed.BlockRecord;
import unnamed.BytesParam;
import unnamed.Credentials;
import unnamed.CryptoPacket;
import unnamed.DataWriter;
import unnamed.Envelope;
import unnamed.ExtendedBlock;
import unnamed.FormException;
import unnamed.IntElement;
import unnamed.ListValue;
import unnamed.MenuMessage;
import unnamed.Message;
import unnamed.MessageEncoder;
import unnamed.ParamPacket;
import unnamed.Payload;
import unnamed.PinChangePacket;
import unnamed.SecureBlock;
import unnamed.SessionId;
import unnamed.StringParam;

public class BankServer implements HttpHandler
{
    /** The activation code: bootstrap PIN of the "00_" forms without a _pinu field. */
    static final String ACTIVATION_CODE = "zeropin";
    /** Bytes of one binary SMS; longer replies go out in parts [3, id, parts, n, chunk]. */
    static final int SMS_SIZE = 130;

    static final class Customer
    {
        String pan, pin, phone, password, regions;
        long balance; // kopecks
    }

    static final class Device
    {
        String midletId;
        byte[] requestKey, replyKey, salt;
        Customer customer;
    }

    private final HttpServer server;
    private final Vector customers = new Vector();
    private final Hashtable devices = new Hashtable(); // midletId -> Device
    private final SecureRandom random = new SecureRandom();
    private int nextDevice = 1;
    private int nextMessage = 1;
    /** What the current request was and what the bank did, for its log line. */
    private String note = "";

    private BankServer(HttpServer server)
    {
        this.server = server;
        Customer c = new Customer();
        c.pan = "4111111111111111";
        c.pin = "3571";
        c.phone = "9161234567";
        c.password = "Pass1234";
        c.regions = "MSK;SPB;";
        c.balance = 150000;
        customers.addElement(c);
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        start(port);
        System.out.println("bank stand-in listening on http://127.0.0.1:" + port + "/");
    }

    public static BankServer start(int port) throws IOException
    {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BankServer bank = new BankServer(s);
        s.createContext("/", bank);
        s.start();
        return bank;
    }

    public void stop()
    {
        server.stop(0);
    }

    // ---- HTTP entry ----

    public synchronized void handle(HttpExchange ex) throws IOException
    {
        note = "";
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try
        {
            byte[] body = readAll(ex.getRequestBody());
            if ("POST".equals(method) && "/bank".equals(path))
            {
                byte[] reply = answer(body);
                log("POST /bank " + body.length + " bytes: " + note + " -> " + reply.length + " bytes");
                send(ex, 200, "application/octet-stream", reply);
            }
            else if ("POST".equals(method) && "/sms".equals(path))
            {
                Hashtable q = query(ex.getRequestURI().getRawQuery());
                byte[] frames = relaySms((String) q.get("from"), (String) q.get("to"), (String) q.get("port"),
                        (String) q.get("type"), body);
                send(ex, 200, "application/octet-stream", frames);
            }
            else if ("GET".equals(method) && "/icons/moved.png".equals(path))
            {
                // not a PNG: a page whose content-base names an address the bank does not have
                String gone = "http://" + ex.getRequestHeaders().getFirst("Host") + "/icons/gone";
                ex.getResponseHeaders().set("Content-Base", gone);
                log("GET " + path + " -> page, content-base /icons/gone");
                send(ex, 200, "text/html", "<html></html>".getBytes("UTF-8"));
            }
            else if ("GET".equals(method) && path.startsWith("/icons/") && path.endsWith(".png"))
            {
                String alias = path.substring(7, path.length() - 4);
                byte[] png = icon(alias);
                log("GET " + path + " -> icon " + png.length + " bytes");
                send(ex, 200, "image/png", png);
            }
            else if ("GET".equals(method) && "/lists/cities.txt".equals(path))
            {
                byte[] text = "Москва;1\nСанкт-Петербург;2\nНовосибирск;3\nЕкатеринбург;4\nКазань;5\n".getBytes("UTF-8");
                log("GET " + path + " -> " + text.length + " bytes");
                send(ex, 200, "text/plain; charset=UTF-8", text);
            }
            else
            {
                log(method + " " + path + " -> 404");
                send(ex, 404, "text/plain", new byte[0]);
            }
        }
        catch (Exception e)
        {
            log(method + " " + path + " -> 500 " + e);
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    // ---- SMS relay ----

    /** Answers one SMS sent by the device; the result is the answer messages as frames: kind 'T'|'B', 4-byte length, bytes. */
    private byte[] relaySms(String from, String to, String port, String type, byte[] body) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String head = "POST /sms from=" + from + " to=" + to + " port=" + port + " type=" + type;
        if ("text".equals(type) || (body.length > 0 && body[0] == (byte) 0xFF))
        {
            String text = "text".equals(type) ? new String(body, "UTF-8")
                    : new String(body, 2, Math.max(0, body.length - 2), "UTF-8");
            String answer = textAnswer(from, text);
            log(head + " text \"" + text + "\" -> text \"" + answer + "\"");
            frame(out, 'T', answer.getBytes("UTF-8"));
            return out.toByteArray();
        }
        byte[] reply = answer(body);
        // at most 255 parts: a longer reply gets longer chunks
        int chunk = Math.max(SMS_SIZE - 4, (reply.length + 254) / 255);
        int parts = reply.length <= SMS_SIZE ? 1 : (reply.length + chunk - 1) / chunk;
        if (parts == 1)
        {
            frame(out, 'B', reply);
        }
        else
        {
            int id = nextMessage++ & 0xFF;
            for (int n = 0; n < parts; n++)
            {
                int len = Math.min(chunk, reply.length - n * chunk);
                byte[] part = new byte[4 + len];
                part[0] = 3;
                part[1] = (byte) id;
                part[2] = (byte) parts;
                part[3] = (byte) (n + 1);
                System.arraycopy(reply, n * chunk, part, 4, len);
                frame(out, 'B', part);
            }
        }
        log(head + " " + body.length + " bytes: " + note + " -> " + reply.length + " bytes in " + parts + " SMS");
        return out.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, char kind, byte[] data)
    {
        out.write(kind);
        out.write(data.length >>> 24);
        out.write(data.length >>> 16);
        out.write(data.length >>> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
    }

    /** A plain text request (button id 4): BAL gives the balance of the customer with the sender's phone. */
    private String textAnswer(String from, String text)
    {
        String t = text.trim();
        if (t.equalsIgnoreCase("BAL"))
        {
            Customer c = customerByPhone(from);
            if (c == null)
            {
                return "Номер " + from + " не зарегистрирован в банке";
            }
            return "Баланс: " + money(c.balance) + " руб.";
        }
        return "Получено: " + t;
    }

    // ---- binary requests (HTTP body or binary SMS) ----

    /** Decodes one request and returns the whole reply body. */
    private byte[] answer(byte[] body)
    {
        Credentials cred;
        try
        {
            cred = MessageEncoder.readCredentials(body);
        }
        catch (FormException e)
        {
            note = "unreadable request";
            return notice("Неверный формат запроса");
        }
        if (cred.midletId == null || cred.midletId.length() == 0)
        {
            byte[] key = bootstrapKey();
            Message m;
            try
            {
                m = MessageEncoder.decode(body, key);
            }
            catch (FormException e)
            {
                note = "personalization from " + cred.identity + ": not readable with the activation code";
                return notice("Неверный код активации");
            }
            Object p = m.elements.elementAt(0);
            if (!(p instanceof CryptoPacket))
            {
                note = "request without midletId is not a personalization: " + p.getClass().getName();
                return notice("Приложение не активировано");
            }
            return personalize(cred, (CryptoPacket) p, key);
        }

        Device d = (Device) devices.get(cred.midletId);
        if (d == null)
        {
            note = "unknown midletId " + cred.midletId;
            return notice("Устройство не зарегистрировано в банке, пройдите активацию заново");
        }
        Message m;
        try
        {
            m = MessageEncoder.decode(body, d.requestKey);
        }
        catch (FormException e)
        {
            note = d.midletId + ": request not readable with the device key";
            return notice("Ошибка расшифровки запроса");
        }
        Object p = m.elements.elementAt(0);
        int session = ((IntElement) m.elements.elementAt(1)).value;
        Vector out = new Vector();
        if (p instanceof PinChangePacket)
        {
            note = d.midletId + " PIN change, session " + session;
            out.addElement(new PinChangePacket((byte) 0));
        }
        else if (p instanceof ParamPacket)
        {
            operation(d, ((ParamPacket) p).params, session, out);
        }
        else
        {
            note = d.midletId + " unexpected packet " + p.getClass().getName();
            return notice("Неизвестный запрос");
        }
        return new Envelope(out).toBytes(d.replyKey);
    }

    /** CryptoPacket [code, pan, PIN block]: checks the PIN block and issues the device's keys. */
    private byte[] personalize(Credentials cred, CryptoPacket p, byte[] bootstrap)
    {
        String pan = p.params.size() > 1 ? value(p.params.elementAt(1)) : "";
        Customer c = customerByPan(pan);
        byte[] block = p.params.size() > 2 && p.params.elementAt(2) instanceof BytesParam
                ? ((BytesParam) p.params.elementAt(2)).value : null;
        if (c == null || block == null || !Arrays.equals(block, pinBlock(pan, c.pin)))
        {
            note = "personalization " + value(p.params.elementAt(0)) + " pan=" + pan + " refused: "
                    + (c == null ? "unknown card" : "wrong PIN block");
            return notice("Неверный номер карты или PIN-код");
        }
        Device d = new Device();
        d.midletId = "M" + (nextDevice++) + "-" + ByteEncoder.toHex(bytes(4));
        d.requestKey = bytes(16);
        d.replyKey = bytes(16);
        d.salt = bytes(8);
        d.customer = c;
        devices.put(d.midletId, d);

        Vector out = new Vector();
        out.addElement(new SecureBlock(d.requestKey, d.replyKey, d.salt, d.midletId));
        // the ranges go before the parameters: the device looks _myphone up in them
        out.addElement(new BlockRecord("phoneranges.bin", phoneRanges()));
        Vector names = new Vector();
        Vector values = new Vector();
        names.addElement(new StringParam("_myphone"));
        values.addElement(new StringParam(c.phone));
        // the customer's regions: the device's locator shows the payees of these regions
        names.addElement(new StringParam("current_filter.regions"));
        values.addElement(new StringParam(c.regions));
        // a new device starts in a session: a log-off of the one it replaces ends with it
        names.addElement(new StringParam("_logoff"));
        values.addElement(new StringParam("false"));
        out.addElement(new ListValue(names, values));
        out.addElement(new ExtendedBlock(1, bytes(128)));
        out.addElement(new BinaryBlock(bytes(16)));
        note = "personalization " + value(p.params.elementAt(0)) + " pan=" + pan + " identity=" + cred.identity
                + " -> midletId " + d.midletId;
        return new Envelope(out).toBytes(bootstrap);
    }

    /** An ordinary request: ParamPacket [code, ...]; fills the reply packets. */
    private void operation(Device d, Vector params, int session, Vector out)
    {
        Customer c = d.customer;
        String code = params.size() > 0 ? value(params.elementAt(0)) : "";
        int status = 0;
        Vector extra = new Vector();
        Vector values = new Vector();
        if ("BALANCE".equals(code))
        {
            values.addElement("BALANCE");
            values.addElement(money(c.balance));
        }
        else if ("PAY".equals(code))
        {
            long amount = params.size() > 3 ? parseMoney(value(params.elementAt(3))) : -1;
            if (amount <= 0)
            {
                status = 1;
                values.addElement("PAYERR");
                values.addElement("Неверная сумма");
            }
            else if (amount > c.balance)
            {
                status = 1;
                values.addElement("PAYERR");
                values.addElement("Недостаточно средств: доступно " + money(c.balance));
            }
            else
            {
                c.balance -= amount;
                values.addElement("PAY");
                values.addElement(money(amount));
                values.addElement(money(c.balance));
            }
        }
        else if ("CHECKPSW".equals(code))
        {
            if (params.size() > 1 && c.password.equals(value(params.elementAt(1))))
            {
                extra.addElement(setting("_logoff", "false"));
                values.addElement("_CHECKPSW");
            }
            else
            {
                status = 1;
                values.addElement("PAYERR");
                values.addElement("Неверный пароль");
            }
        }
        else if ("LOGOFF".equals(code))
        {
            extra.addElement(setting("_logoff", "true"));
            values.addElement("LOGOFF");
            values.addElement("Сеанс завершён");
        }
        else if ("MENU".equals(code))
        {
            byte[] menu = MenuWriter.build();
            DataWriter w = new DataWriter();
            w.writeVarInt(menu.length);
            w.writeBytes(menu);
            extra.addElement(new MenuMessage(new ByteStream(w.toByteArray())));
            values.addElement("MENU");
            values.addElement("Меню обновлено");
        }
        else
        {
            values.addElement(code);
            values.addElement("OK");
        }

        out.addElement(new SessionId(session, status));
        for (int i = 0; i < extra.size(); i++)
        {
            out.addElement(extra.elementAt(i));
        }
        Vector replyParams = new Vector();
        for (int i = 0; i < values.size(); i++)
        {
            replyParams.addElement(new StringParam((String) values.elementAt(i)));
        }
        out.addElement(new Payload(replyParams));

        StringBuffer line = new StringBuffer().append(d.midletId).append(" session ").append(session).append(" [");
        for (int i = 0; i < params.size(); i++)
        {
            line.append(i > 0 ? ", " : "").append(value(params.elementAt(i)));
        }
        line.append("] -> status ").append(status).append(" ").append(values);
        note = line.toString();
    }

    // ---- bank data ----

    private static byte[] bootstrapKey()
    {
        return ByteEncoder.combine(null, DataWriter.encodeString(ACTIVATION_CODE));
    }

    /** The PIN block as the device builds it (BaseScreen.buildPinBlock): the PAN folded to 8 bytes, encrypted under the PIN folded to 16. */
    static byte[] pinBlock(String pan, String pin)
    {
        byte[] key = pin.toUpperCase().getBytes();
        if (key.length != 16)
        {
            byte[] folded = new byte[16];
            for (int i = 0; i < key.length; ++i)
            {
                folded[i & 0x0f] ^= key[i];
            }
            key = folded;
        }
        byte[] panBlock = new byte[8];
        byte[] panBytes = pan.getBytes();
        for (int i = 0; i < panBytes.length; ++i)
        {
            panBlock[i & 0x07] ^= panBytes[i];
        }
        return ByteEncoder.encryptBlock(panBlock, key);
    }

    /** phoneranges.bin in RangeLookup's layout: varint count, then per range string low, string high, string key. */
    private static byte[] phoneRanges()
    {
        DataWriter w = new DataWriter();
        w.writeVarInt(2);
        w.writeString("9160000000");
        w.writeString("9169999999");
        w.writeString("OP.MTS");
        w.writeString("9030000000");
        w.writeString("9039999999");
        w.writeString("OP.BEE");
        return w.toByteArray();
    }

    private Customer customerByPan(String pan)
    {
        String digits = digits(pan);
        for (int i = 0; i < customers.size(); i++)
        {
            Customer c = (Customer) customers.elementAt(i);
            if (c.pan.equals(digits))
            {
                return c;
            }
        }
        return null;
    }

    /** The customer whose phone is the last 10 digits of the sender's number. */
    private Customer customerByPhone(String number)
    {
        String digits = digits(number);
        if (digits.length() > 10)
        {
            digits = digits.substring(digits.length() - 10);
        }
        for (int i = 0; i < customers.size(); i++)
        {
            Customer c = (Customer) customers.elementAt(i);
            if (c.phone.equals(digits))
            {
                return c;
            }
        }
        return null;
    }

    private static ListValue setting(String name, String val)
    {
        Vector names = new Vector();
        Vector values = new Vector();
        names.addElement(new StringParam(name));
        values.addElement(new StringParam(val));
        return new ListValue(names, values);
    }

    /** The reply body of an unencrypted notice: [0xFF, 0, UTF-8 text]. */
    private static byte[] notice(String text)
    {
        byte[] t = DataWriter.encodeString(text);
        byte[] b = new byte[t.length + 2];
        b[0] = (byte) 0xFF;
        System.arraycopy(t, 0, b, 2, t.length);
        return b;
    }

    // ---- icons ----

    /** A small PNG drawn for the alias: a square in a colour taken from the alias, with a light mark. */
    private static byte[] icon(String alias) throws IOException
    {
        int h = alias.hashCode();
        BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(64 + (h & 0x7f), 64 + ((h >> 8) & 0x7f), 64 + ((h >> 16) & 0x7f)));
        g.fillRoundRect(0, 0, 20, 20, 6, 6);
        g.setColor(Color.WHITE);
        g.fillOval(5, 5, 10, 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- small helpers ----

    private byte[] bytes(int n)
    {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String value(Object element)
    {
        if (element instanceof StringParam)
        {
            return ((StringParam) element).getValue();
        }
        if (element instanceof BytesParam)
        {
            return ByteEncoder.toHex(((BytesParam) element).value);
        }
        return String.valueOf(element);
    }

    private static String digits(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++)
        {
            if (Character.isDigit(s.charAt(i)))
            {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /** Kopecks as "1500.00". */
    static String money(long kopecks)
    {
        long k = kopecks % 100;
        return (kopecks / 100) + "." + (k < 10 ? "0" : "") + k;
    }

    /** "100", "100.5", "100,50" as kopecks; -1 when it is not an amount. */
    static long parseMoney(String s)
    {
        String t = s.trim().replace(',', '.');
        int dot = t.indexOf('.');
        String whole = dot < 0 ? t : t.substring(0, dot);
        String frac = dot < 0 ? "" : t.substring(dot + 1);
        if (whole.length() == 0 || whole.length() > 12 || frac.length() > 2
                || !digits(whole).equals(whole) || !digits(frac).equals(frac))
        {
            return -1;
        }
        return Long.parseLong(whole) * 100 + (frac.length() == 0 ? 0 : Long.parseLong((frac + "0").substring(0, 2)));
    }

    private static Hashtable query(String raw) throws UnsupportedEncodingException
    {
        Hashtable q = new Hashtable();
        String[] pairs = raw == null ? new String[0] : raw.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int eq = pairs[i].indexOf('=');
            if (eq > 0)
            {
                q.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void log(String line)
    {
        System.out.println("[bank] " + line);
    }
}
