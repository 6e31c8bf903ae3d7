package app.proxy;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ProxyServer implements Runnable {

    private static final String TAG = ProxyServer.class.getName();
    /**
     * Stays 0 until start binds, which lets the system pick a free port; after that it holds the
     * bound port, which a later start reuses.
     */
    private int port = 0;
    private volatile boolean running = true;
    private Thread serverThread;
    private ServerSocket serverSocket;
    private StreamInterceptor interceptor;
    /**
     * Read by every client's pump loop on each pass, so toggling it takes effect in the middle of
     * a stream.
     */
    private volatile boolean throttled=false;

    private ArrayList<ClientHandler> clients = new ArrayList<ProxyServer.ClientHandler>();

    /**
     * The handlers are only awaited after the lock is released, because each handler calls
     * removeClient on its way out, and that call needs the same lock.
     */
    public void closeClients() {
        // stop the clients under the lock, then wait for them outside of it
        ArrayList<ClientHandler> copy = new ArrayList<ProxyServer.ClientHandler>();
        synchronized (clients) {
            copy.addAll(clients);
            clients.clear();
            for (ClientHandler c : copy) c.stop();
        }
        for (ClientHandler c : copy) c.awaitExit();
        throttled = false;
    }

    public String toProxyUrl(String url)
    {
        if (url.startsWith("http://")) {
            return "http://127.0.0.1:" + Integer.toString(port) + "/" + url.replaceFirst("http://", "http/");
        } else return url;
    }

    public void enableThrottle() {
        throttled = true;
    }
    public void disableThrottle() {
        throttled = false;
    }

    /**
     * @Description Binds the server socket to a free local port on 127.0.0.1 and starts the accept thread
     * @param timeoutMillis accept timeout in milliseconds
     */
    public void start(int timeoutMillis, StreamInterceptor interceptor) {
        throttled = false;
        this.interceptor = interceptor;
        try {
            // Bound to loopback, so only this device can connect; backlog 0 selects the default
            // queue length.
            serverSocket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
            // The accept timeout makes accept return periodically, so run() can recheck running.
            serverSocket.setSoTimeout(timeoutMillis);
            port = serverSocket.getLocalPort();
            Log.d(TAG, "port " + port + " obtained");
        } catch (UnknownHostException e) {
            Log.e(TAG, "Error initializing server", e);
        } catch (IOException e) {
            Log.e(TAG, "Error initializing server", e);
        }
        serverThread = new Thread(this);
        serverThread.start();
    }

    /**
     * @Description Tries to do a clean exit from the thread
     */
    public void stop() {
        // Cleared first so that the accept loop, which rechecks the flag under the clients lock,
        // registers no new handler while the existing ones are being closed.
        this.running = false;
        closeClients();
        if (serverSocket != null)
            try {
                // Closing the socket makes a blocked accept fail, so the thread sees that running
                // is false.
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        serverSocket = null;

        if (serverThread != null) {
            serverThread.interrupt();
            try {
                // Waits at most 5 s; the reference is dropped whether or not the thread has ended.
                serverThread.join(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        serverThread = null;

    }

    /**
     * Serves one accepted connection on its own thread: it reads the request line, fetches the
     * upstream URL, streams headers and body back, then removes itself from clients.
     */
    protected class ClientHandler implements Runnable {
        private volatile boolean running = true;
        private Socket socket;
        private Thread thread;
        /**
         * Written by the handler thread and cleared by stop; both sides hold this handler's
         * monitor.
         */
        private HttpURLConnection connection;
        /**
         * The result of one next() call; it becomes null once it throws or asks to stop, and later
         * bytes then pass through unscanned.
         */
        private StreamInterceptor interceptor;

        private HttpURLConnection openConnection(String url, String method) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url.replaceFirst("http/", "http://")).openConnection();
                if (con != null) {
                    con.setDoInput(true);
                    con.setRequestMethod(method);
                    con.setUseCaches(false);
                }

                return con;

            } catch (Exception e) {
                Log.i(TAG, "Can't download URL " + url + ", " + e.getLocalizedMessage());
                return null;
            }
        }

        ClientHandler(Socket socket, StreamInterceptor interceptor) {
            this.socket = socket;
            this.interceptor = interceptor;
        }

        public void start() {
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Waits at most 5 s, then drops the references whether or not the thread has ended.
         */
        public void awaitExit() {
            if (thread != null) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            socket = null;
            thread = null;
        }

        /**
         * Unblocks every wait the handler can be in: closing the socket breaks client reads and
         * writes, disconnect breaks the upstream read, and interrupt ends a throttle sleep.
         */
        public void stop() {
            this.running = false;
            if (socket != null) try {
                socket.close();
            } catch (IOException e1) {
            }
            synchronized (this) {
                if (this.connection != null) {
                    this.connection.disconnect();
                    this.connection = null;
                }
            }
            if (thread != null) thread.interrupt();
        }

        @Override
        public void run() {
            ClientRequest request = readRequest(socket);
            proxyRequest(request, socket);
            removeClient(this);
        }

        private void proxyRequest(ClientRequest request, Socket client) {
            if (request == null) {
                try {
                    client.close();
                } catch (IOException ex) {
                }
                return;
            }

            Log.d(TAG, "processing");

            HttpURLConnection conn = openConnection(request.url, request.method);
            synchronized (this) {
                this.connection = conn;
            }

            // If stop ran before the connection was stored, it could not disconnect it, so the
            // flag is checked here; stop has already closed the socket.
            if (!this.running) {
                return;
            }

            if (conn == null) {
                try {
                    client.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ASCII"));
                    client.close();
                } catch (IOException ex) {
                }
                return;
            }

            Log.d(TAG, "downloading...");

            try {

                // Error statuses still relay the upstream body from the error stream, which can be
                // null; in that case only the headers are sent.
                InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();

                Log.d(TAG, "reading headers");

                StringBuilder header = new StringBuilder();
                for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                    if ("Transfer-Encoding".equalsIgnoreCase(entry.getKey())) continue; // the body is read de-chunked
                    // HttpURLConnection files the status line under a null key, so it is written
                    // without a name prefix.
                    if (entry.getKey() == null) {
                        header.append(TextUtils.join(";", entry.getValue()));
                    } else {
                        header.append(entry.getKey()).append(": ").append(TextUtils.join(";", entry.getValue()));
                    }
                    header.append("\r\n");
                }
                // The empty line ends the header block before any body bytes.
                header.append("\r\n");

                Log.d(TAG, "headers done:\n" + header.toString());

                boolean continueScan = true;

                try {
                    byte[] headerRaw = header.toString().getBytes();

                    Log.d(TAG, "writing to client");

                    client.getOutputStream().write(headerRaw, 0, headerRaw.length);

                    // Rounds up to a whole number of chunks covering 1024 bytes, then multiplies
                    // by 8. For a chunk size of 188, ceil(1024/188) = 6, giving 6*188*8 = 9024
                    // bytes. Without an interceptor the buffer is 8192 bytes.
                    int pumpSize = interceptor != null ? (int) Math.ceil(1024.0 / interceptor.getChunkSize()) * interceptor.getChunkSize() * 8 : 8192;
                    byte[] buf = new byte[pumpSize];
                    int count = 0;
                    // While throttled, only 8 bytes are read per pass. Together with the 10 ms
                    // sleep below, that holds a client to roughly 800 bytes per second.
                    while (this.running && in != null && ((count = in.read(buf, 0, throttled?8:buf.length)) != -1)) {
                        // The interceptor sees each block until it returns a negative value,
                        // throws, or sets stopRequested; the bytes are written to the client in
                        // every case.
                        if (continueScan && interceptor != null) {
                            try {
                                int result = interceptor.process(buf, count);
                                continueScan = result >= 0;
                                if (!continueScan) Log.e(TAG, "Interceptor Stop");
                            } catch (Exception e) {
                                Log.e(TAG, "Interceptor error " + e.getMessage(), e);
                                interceptor = null;
                                continueScan = false;
                            }

                            if (interceptor != null && interceptor.stopRequested) {
                                Log.e(TAG, "Stop interceptor by request");
                                interceptor = null;
                                continueScan = false;
                            }
                        }
                        client.getOutputStream().write(buf, 0, count);
                        for (int i = 0; throttled && this.running && i < 1; i++) {
                            Thread.sleep(10);
                        }
                    }
                    Log.i(TAG, "Stopped because EOF " + Integer.toString(count));
                } catch (Exception ex) {
                    Log.e("", ex.getMessage(), ex);
                } finally {
                    // Closed in finally so the upstream stream is released even when a client
                    // write fails.
                    if (in != null) {
                        in.close();
                    }
                }

            } catch (Exception ex) {
                Log.e("", ex.getMessage(), ex);
            }
            try {
                client.close();
            } catch (IOException e) {
            }
            Log.d(TAG, "request processed");
        }

        /**
         * Reads only the request line; the client's headers are ignored. For "GET /http/a.b/x.ts
         * HTTP/1.1" the method is GET, and the url is "http/a.b/x.ts" once the leading '/' is
         * dropped. Returns null when the line is missing or has fewer than two tokens.
         */
        private ClientRequest readRequest(Socket client) {
            String firstLine;
            try {
                InputStream is = client.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
                firstLine = reader.readLine();
            } catch (IOException e) {
                Log.e(TAG, "Error parsing request", e);
                return null;
            }

            if (firstLine == null) {
                Log.i(TAG, "Proxy client closed connection without a request.");
                return null;
            }

            StringTokenizer st = new StringTokenizer(firstLine);
            if (st.countTokens() < 2) return null;
            String method = st.nextToken();
            String uri = st.nextToken();
            Log.d(TAG, uri);
            uri = uri.substring(1);
            Log.d(TAG, uri);

            ClientRequest request = new ClientRequest();
            request.url = uri;
            request.method = method;

            return request;
        }

        private class ClientRequest {
            String url;
            String method;
        }
    }

    /**
     * @param client
     * @Description Removes the client from the pool.
     */
    public void removeClient(ClientHandler client) {
        // Called by each handler as its run ends; a handler that closeClients has already taken
        // out is simply not found.
        synchronized (clients) {
            clients.remove(client);
        }
    }

    /**
     * A timeout only repeats the check of running, and other IO errors are logged without ending
     * the loop.
     */
    @Override
    public void run() {
        Log.d(TAG, "running Proxy Thread");
        while (running) {
            try {
                Socket s = serverSocket.accept();
                if (s == null) continue;

                Log.d(TAG, "client connected");

                // start the client service
                synchronized (clients) {
                    // Rechecked under the lock so that a connection accepted while stop runs is
                    // not registered after closeClients has emptied the list.
                    if (running) {
                        s.setKeepAlive(true);
                        s.setSendBufferSize(131072);
                        // Each client gets the result of its own next() call, not the shared
                        // instance passed to start.
                        ClientHandler clientHandler = new ClientHandler(s, this.interceptor != null ? this.interceptor.next() : null);
                        clients.add(clientHandler);
                        clientHandler.start();
                    }
                }
            } catch (SocketTimeoutException e) {
            } catch (IOException e) {
                Log.e(TAG, "Error connecting to client", e);
            }
        }
        Log.d(TAG, "Proxy interrupted. Shutting down.");
    }
}
