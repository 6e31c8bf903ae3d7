package app.proxy;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyServerTest {

    @Test
    public void relaysTheSourceBytes() throws Exception {
        final byte[] body = new byte[100000];
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31);
        final ServerSocket source = new ServerSocket(0);
        new Thread(new Runnable() {
            public void run() {
                try (Socket s = source.accept()) {
                    InputStream in = s.getInputStream();
                    while (in.read() != '\n') { } // the request line is enough
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ASCII"));
                    out.write(body);
                } catch (Exception e) {
                }
            }
        }).start();

        ProxyServer proxy = new ProxyServer();
        proxy.start(1000, null);
        URL url = new URL(proxy.toProxyUrl("http://127.0.0.1:" + source.getLocalPort() + "/live/1.mpg"));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (Socket client = new Socket("127.0.0.1", url.getPort())) {
            client.getOutputStream().write(("GET " + url.getPath() + " HTTP/1.0\r\n\r\n").getBytes("ASCII"));
            InputStream in = client.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) got.write(buf, 0, n);
        }
        proxy.stop();
        source.close();

        byte[] all = got.toByteArray();
        String head = new String(all, 0, 40, "ISO-8859-1");
        assertTrue(head, head.startsWith("HTTP/1.0 200 OK"));
        assertTrue(all.length > body.length);
        for (int i = 0; i < body.length; i++) assertEquals(body[i], all[all.length - body.length + i]);
    }
}
