/*
 * Serves a map style and map files to the map renderer over a local HTTP socket. start hands the
 * style text and URLs to a MapServerThread, which binds a free port, rewrites the style so its map
 * URL points at that port, reports the resulting URL through ServerListener, and then accepts
 * connections. Each connection is answered by its own MapRequestHandler thread, which reads the
 * request path, returns either the rewritten style or a file obtained from FileServices, and
 * reports back when it finishes so the server can drop it. stop closes the socket, which ends the
 * accept loop, and flags the handlers that are still running.
 */
package com.fenrelio.sdk.maps;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenrelio.sdk.domain.repository.QueryException;
import com.fenrelio.sdk.storage.FileReader;
import com.fenrelio.sdk.storage.FileServices;
import com.fenrelio.sdk.utils.internal.Monitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MapServerController runs a local server that serves the map style and map files.
 */
final class MapServerController {

    private MapServerThread server;

    void start(String style, String mapURL, String tilesURL, ServerListener listener) {
        // if the map URL points to the newer mapdata host, rewrite the older host in the style to match
        if (mapURL.contains("mapdata.eu.tilehost-b.example")) {
            style = style.replaceAll("mapdata.eu.tilehost-a.example", "mapdata.eu.tilehost-b.example");
        }
        // Each call creates a new server thread and overwrites the field; the listener is called
        // from that thread once its socket is bound.
        server = new MapServerThread(style, mapURL, tilesURL, listener);
        server.start();
    }

    String getServerUrl() {
        // Stays null until run has set running, and again after stop; the URL ends in /style,
        // which a handler answers with the rewritten style.
        return (server == null || !server.running) ? null : server.baseUrl;
    }

    void stop() {
        if (server != null) {
            Monitor.add("[  MAP  ]", "Map Server stopped");
            // Closing the server socket makes the blocked accept throw, which ends the server
            // thread's loops.
            server.stopServer();
            server = null;
        }
    }

    /**
     * Parses the server's current style, which holds the localhost rewrite once run has bound its
     * socket; returns an empty object when there is no server or the text is not valid JSON.
     */
    JSONObject getStyleJson() {
        if (server != null) {
            try {
                return new JSONObject(server.style);
            } catch (JSONException e) {
                // do nothing
            }
        }
        return new JSONObject();
    }

    interface ServerListener {
        void onUrlReady(String url);
    }

    /**
     * A Thread used to start a server that is serving the style.json and the needed tiles.
     */
    private static class MapServerThread extends Thread implements MapRequestHandler.HandlerListener {

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Handlers still in progress, kept in a Vector, whose methods are synchronized, because
         * the server thread adds to it, handler threads remove themselves from it, and stopServer
         * reads and clears it.
         */
        private final Vector<MapRequestHandler> clients = new Vector<>();
        private final String urlToReplace;
        private final String tilePath;
        private String style;
        private ServerListener listener;
        private ServerSocket serverSocket;
        /**
         * Written by stopServer from other threads and read by both loops in run and by
         * getServerUrl, so it is volatile.
         */
        private volatile boolean running = false;
        private String baseUrl;

        public MapServerThread(String style, String mapURL, String tilesURL, ServerListener listener) {
            setName("MapServer");
            this.style = style;
            this.urlToReplace = mapURL;
            this.tilePath = tilesURL;
            this.listener = listener;
        }

        @Override
        public void run() {
            // Tags this thread's socket traffic for Android's per-tag network statistics.
            TrafficStats.setThreadStatsTag(0x01);
            running = true;
            // The unmodified style is kept so that each rebind rewrites from the original text
            // with the new port, not from an earlier rewrite.
            final String sourceStyle = style;
            while (running) {
                try {
                    // Port 0 lets the system choose any free port, which is read back through
                    // getLocalPort.
                    int port = 0;
                    ServerSocket previous = serverSocket;
                    // Only set when the outer loop restarts after a SocketException while still
                    // running; the old socket is closed before a new one is bound.
                    if (previous != null) {
                        previous.close();
                    }
                    serverSocket = new ServerSocket(port);
                    baseUrl = "http://localhost:" + serverSocket.getLocalPort() + "/style";

                    Monitor.add("[  MAP  ]", "Map Server started: "+baseUrl);

                    style = sourceStyle.replaceAll(urlToReplace, "http://" + "localhost:" + serverSocket.getLocalPort() +File.separator);
                    // Removes the text from ?access_token= up to the next double quote, e.g.
                    // tiles?access_token=abc" becomes tiles", and replace removes every occurrence
                    // of that exact text.
                    if(style.contains("?access_token=")) {
                        int startIndex =style.indexOf("?access_token=");
                        String substring =style.substring(startIndex);
                        int endIndex =substring.indexOf("\"");
                        String accessToken =substring.substring(0, endIndex);
                        style =style.replace(accessToken,"");
                    }
                    // Read into a local because stopServer may null the field from another thread
                    // at any time.
                    ServerListener listener = this.listener;
                    if (listener != null) {
                        listener.onUrlReady(baseUrl);
                    }
                    while (running) {
                        // accept blocks until a client connects or the socket is closed; each
                        // accepted connection gets its own handler thread.
                        MapRequestHandler connectedClient = new MapRequestHandler(serverSocket.accept(), style, this.urlToReplace, tilePath, this);
                        clients.add(connectedClient);
                        connectedClient.start();
                    }
                } catch (SocketException ignore) {
                    // do nothing
                } catch (Exception e) {
                    Monitor.e("Server error: " + e.getLocalizedMessage());
                    // Any other failure stops the server, which also ends the outer loop.
                    stopServer();
                }
            }
        }

        private void stopServer() {
            running = false;
            try {
                // Clears pending main-thread callbacks and drops the listener so no further URL is
                // reported.
                mainHandler.removeCallbacksAndMessages(null);
                listener = null;
                if (!clients.isEmpty()) {
                    Monitor.add("[  MAP  ]", "Ignoring " + clients.size() + " threads: " + clients);
                    // Iterates over a copy because finishing handlers remove themselves
                    // concurrently; cancel only sets a flag, so those threads keep running but
                    // skip sending file data.
                    for (MapRequestHandler timerTask : clients.toArray(new MapRequestHandler[0])) {
                        timerTask.cancel();
                    }
                    clients.clear();
                }
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch (IOException e) {
                Monitor.e("Error closing the server socket." + e.getLocalizedMessage());
            }
        }

        @Override
        public void onHandlerFinished(MapRequestHandler handler) {
            // Called from each handler's finally block after its socket is closed.
            clients.remove(handler);
        }
    }

    /**
     * Handles a single request: serves the style or a map file obtained through FileServices.
     */
    private static class MapRequestHandler extends Thread {

        private final String styleData;// content of style json as expanded localhost URLs,
        private final Socket socket;
        private final HandlerListener listener;
        private final String tileBasePath;
        private volatile boolean stopped = false;
        /**
         * Holds the map URL the server passed in; it and tileBasePath are used only as keys for
         * cache age lookups.
         */
        private final String stylePath;

        public MapRequestHandler(Socket socket, String styleData, String stylePath, String tileBasePath, HandlerListener listener) {
            this.socket = socket;
            this.styleData = styleData;
            this.stylePath = stylePath;
            this.tileBasePath = tileBasePath;
            this.listener = listener;
        }

        /**
         * Extracts the path component from the given HTTP request.
         */
        private static String extractRequestPath(final String request) {
            String path = null;
            // Splits a request line on spaces and takes the second part, e.g. GET
            // /vector-tiles/1/2/3.pbf HTTP/1.1 gives /vector-tiles/1/2/3.pbf; fewer than three
            // parts gives null.
            String[] splitted = request.split(" ");
            if (splitted.length > 2) {
                path = splitted[1];
                if (!path.startsWith(File.separator)) {
                    path = File.separator + path;
                }
            }
            return path;
        }

        @Override
        public void run() {
            TrafficStats.setThreadStatsTag(0x01);
            try {
                serve(socket);
            } catch (IOException e) {
                Monitor.e("Internal Map Server Error: " + getName(), e);
            }
        }

        private void serve(Socket socket) throws IOException {
            PrintStream out = null;
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String countryPath = null;
                String s;
                int type = 0;// 1 = style, 2 = vector/world tiles, 3 = sprites, 4 = fonts
                // Reads header lines until the blank line or end of stream; if no GET line matches
                // a known path, type stays 0, none of the branches below writes a response, and
                // the socket is just closed.
                while (!TextUtils.isEmpty(s = in.readLine())) {
                    // The decoded line is used only to extract the path, while classification
                    // below works on the raw line.
                    String s1 = URLDecoder.decode(s, StandardCharsets.UTF_8.toString());

                    if (s.startsWith("GET /")) {// GET request
                        // Takes the text between the first slash and the next space, e.g. GET
                        // /style HTTP/1.1 gives style and so type 1.
                        int end = s.indexOf(' ', s.indexOf(File.separator) + 1);
                        String fn = s.substring(1 + s.indexOf(File.separator), end);
                        if (fn.contains("style")) {// if we are querying the style
                            if (fn.contains("sprites")) {
                                type = 3;
                                countryPath =extractRequestPath(s1);

                            } else if (fn.contains("fonts")) {
                                type = 4;
                                countryPath =extractRequestPath(s1);

                            } else {// the expanded style including localhost URLs!
                                type = 1;
                            }
                        } else if (fn.contains("vector-tiles")||fn.contains("world-tiles")) {// we have a tile!!
                            type = 2;
                            countryPath =extractRequestPath(s1);
                        }
                    }
                }

                // Names the thread after the requested path so log lines from getName identify the
                // request.
                setName(MapRequestHandler.class.getSimpleName() + "@path=" + countryPath);
                out = new PrintStream(socket.getOutputStream());

                byte[] ret = null;
                if (type == 1) {// 1 = style
                    ret = styleData.getBytes(Charset.forName(StandardCharsets.UTF_8.toString()));
                    // The style's cache age is looked up with the tiles URL as the key.
                    sendTile(out, ret, getCacheMaxAge(tileBasePath));

                } else if ((type == 2 || type == 3 || type == 4) && hasParentSegment(countryPath)) {
                    sendServerError(out);

                } else if (type == 2 || type == 3 || type == 4) {// 2=vector tile or 3=sprite or 4=font is queried
                    try {
                        // readTileFile gives null when the query returns no file, an empty file or
                        // one that cannot be read, and that case is answered with 500.
                        ret = readTileFile(FileServices.queryMapTile(countryPath));
                        if (ret != null) {
                            if (countryPath.startsWith(File.separator)) {
                                countryPath =countryPath.substring(1);
                            }
                            int maxAge =getCacheMaxAge(stylePath +countryPath);
                            // A cancelled handler sends nothing here; the finally block still
                            // closes the socket.
                            if (!stopped) {
                                sendTile(out, ret, maxAge);
                            }
                        } else {
                            Monitor.e("Internal Map Server Error: " + getName());
                            sendServerError(out);
                        }
                    } catch (QueryException ex) {
                        // Query error code 107 is answered with 204 and any other code with 500.
                        if (ex.getErrorCode() == 107) {
                            sendNoContent(out);
                        } else {
                            sendServerError(out);
                        }
                    }
                }

            } catch (Exception e) {
                Monitor.e("Internal Map Server Error: " + getName(), e);
                // A 500 is written only if the output stream had been opened before the failure.
                if (out != null) {
                    sendServerError(out);
                }
            } finally {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                socket.close();
                // Notifying last lets the server remove this handler only after its socket is
                // closed.
                if (listener != null) {
                    listener.onHandlerFinished(this);
                }
            }
        }

        private static boolean hasParentSegment(String path) {
            if (path == null) {
                return false;
            }
            // Splits on both slash and backslash, so /fonts/../x is rejected while /fonts/a..b is
            // not.
            for (String segment : path.split("[/\\\\]")) {
                if (segment.equals("..")) {
                    return true;
                }
            }
            return false;
        }

        private static void sendServerError(PrintStream out) {
            out.println("HTTP/1.0 500 Internal Server Error");
            out.println();
            out.flush();
        }

        private static byte[] readTileFile(File file) {
            byte[] buffer = null;
            if (file != null && file.length() > 0) {
                try {
                    buffer = FileReader.asByteArray(file);
                } catch (IOException e) {
                    Monitor.e("failed to read map tile: " + e.getLocalizedMessage());
                }
            }
            return buffer;
        }

        /**
         * A file modified more than one hour before now gets the short max-age and any newer one
         * the long, e.g. a file changed ten minutes ago gets the long value.
         */
        private static int getCacheMaxAge(String path) {
            Date lastModified = FileServices.getFileCache().getModifiedDate(path);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR_OF_DAY, -1);
            Date in1hour = calendar.getTime();
            if (lastModified.before(in1hour)) {
                return FileServices.getFileCache().getCacheMaxAgeShort();// file older than an hour
            } else {
                return FileServices.getFileCache().getCacheMaxAgeLong();// file younger than an hour
            }
        }

        private static void sendTile(PrintStream out, byte[] result, int maxAge) throws IOException {
            // Used for the style as well as for map files; Content-Length lets the client read the
            // body without HTTP/1.0 chunking.
            out.println("HTTP/1.0 200 OK");
            out.println("Content-Type: " + "application/octet-stream");
            out.println("Content-Length: " + result.length);
            out.println("Cache-Control: max-age=" + maxAge);
            out.println();
            out.write(result);
            out.flush();
        }

        private static void sendNoContent(PrintStream out) {
            out.println("HTTP/1.0 204 No Content");
            out.println("Content-Length: " + 0);
            out.println();
            out.flush();
        }


        private void cancel() {
            // Only sets a flag checked before a map file is sent; the thread is not interrupted.
            stopped = true;
        }

        private interface HandlerListener {
            void onHandlerFinished(MapRequestHandler thread);
        }
    }
}
