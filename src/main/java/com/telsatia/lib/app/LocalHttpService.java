package com.telsatia.lib.app;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * A small HTTP service on the loopback address that serves the APK's assets under one folder
 * (GET only), so that web contents can load their bundled files over http.
 */
class LocalHttpService implements Runnable {

    private final AssetManager mAssets;
    private final String mRoot;
    private final ServerSocket mSocket;

    LocalHttpService(AssetManager assets, String root) throws IOException {
        mAssets = assets;
        mRoot = root;
        mSocket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "LocalHttpService");
        thread.setDaemon(true);
        thread.start();
    }

    int getPort() {
        return mSocket.getLocalPort();
    }

    void stop() {
        try {
            mSocket.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        while (!mSocket.isClosed()) {
            try {
                final Socket client = mSocket.accept();
                new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept: the loop checks which
            }
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String path = request.length > 1 ? URLDecoder.decode(request[1].split("\\?")[0], "UTF-8") : "";
            String status = "200 OK";
            byte[] body = new byte[0];
            if (!request[0].equals("GET") || !path.startsWith("/") || path.contains("..")) {
                status = "400 Bad Request";
            } else {
                try {
                    body = readAll(mAssets.open(mRoot + path));
                } catch (IOException e) {
                    status = "404 Not Found";
                }
            }
            String type = URLConnection.guessContentTypeFromName(path);
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.0 " + status + "\r\nContent-Type: "
                    + (type == null ? "application/octet-stream" : type) + "\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // the page went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
