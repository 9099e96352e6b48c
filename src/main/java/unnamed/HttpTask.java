/*
 * Sends a request body by HTTP POST and keeps the reply for later delivery. send builds the body
 * from the config, posts it as octet-stream, and reads the whole reply into response. It always
 * closes the connection through cancel. deliver then passes a non-null reply to the HttpHandler,
 * so send must run first or nothing is delivered.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * POSTs the request body (raw bytes) to a URL and keeps the reply body.
 */
public class HttpTask extends SmsTask
{
    public byte[] response;

    private HttpHandler handler;

    public HttpTask(String url, RequestConfig config, HttpHandler handler)
    {
        super(url, config);
        this.handler = handler;
    }

    public void send() throws IOException
    {
        // Cleared first, so a failed send leaves nothing for deliver to pass on.
        response = null;
        byte[] body = config.buildBody();
        HttpConnection http = (HttpConnection) Connector.open(address, Connector.READ_WRITE, true);
        // Stored before any I/O, so the cancel in the finally block closes it on every path.
        connection = http;
        try
        {
            http.setRequestMethod(HttpConnection.POST);
            http.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = http.openOutputStream();
            out.write(body);
            out.close();
            int code = http.getResponseCode();
            // Any status other than 200 throws an IOException, so response stays null.
            if (code != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code);
            }
            InputStream in = http.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Reads 512-byte chunks until end of stream; no length is taken from the headers.
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                reply.write(buffer, 0, n);
            }
            in.close();
            response = reply.toByteArray();
        }
        finally
        {
            // Closes the connection both on success and on any exception.
            cancel();
        }
    }

    public void deliver()
    {
        if (response != null)
        {
            handler.handleReply(response);
        }
    }
}
