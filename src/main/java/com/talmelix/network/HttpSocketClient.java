/*
 * Minimal HTTP/1.0 client over a raw socket: fetch connects with its own timeouts, sends a bare
 * GET for the path, and collects header lines until a blank one, status line first. The body is
 * read only for status 200, sized by Content-Length through getHeader or else read until the
 * server closes. statusCode, headers and body stay in public fields for the caller, so one
 * instance holds one response.
 */
package com.talmelix.network;

import android.util.Log;

import com.talmelix.ecid.Constants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class HttpSocketClient implements Constants {

    /**
     * Copies the stream in 4096-byte reads until end of stream; an empty stream gives an empty
     * array.
     */
    public static byte[] readAll(InputStream input) throws IOException {
        int l;
        byte[] bytes = new byte[4096];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while((l = input.read(bytes)) >= 0) {
            buffer.write(bytes, 0, l);
        }
        return buffer.toByteArray();
    }

    /**
     * Reads exactly size bytes in reads of at most 4096, for 10000 typically 4096, 4096 and 1808.
     * Returns null if size is negative or the stream ends early, and an empty array for size 0.
     */
    public static byte[] readFully(InputStream input, int size)
            throws IOException {
        if (size < 0)
            return null;
        int r, l = 0;
        int chunk = Math.min(size, 4096);
        byte bytes[] = new byte[chunk];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk);
        while (l < size) {
            r = input.read(bytes, 0, Math.min(bytes.length, size - l));
            if (r < 0) break;
            buffer.write(bytes, 0, r);
            l += r;
        }
        if (l != size)
            return null;
        return buffer.toByteArray();
    }

    private static String readLine(InputStream input) {
        try {
            StringBuilder buffer = new StringBuilder();
            byte bytes[] = new byte[1];
            // the last two bytes read, oldest first
            byte last[] = { 0, 0 };
            // Reading stops once the newest byte is a line feed or the byte before it is a
            // carriage return; null means the stream ended first or failed.
            while (last[0] != '\r' && last[1] != '\n') {
                if (input.read(bytes) != 1)
                    return null;
                buffer.append((char) bytes[0]);
                last[0] = last[1];
                last[1] = bytes[0];
            }
            // Stripping trailing whitespace drops the line terminator, so the blank line ending
            // the headers becomes an empty string.
            return buffer.toString().replaceAll("\\s+$", "");
        } catch (IOException e) {
            Log.e("HttpWorkaroundViaSockets", "readLine: " + e.toString());
            return null;
        }
    }

    public int readTimeout = 10000;
    public int connectTimeout = 10000;
    public String statusCode;
    public ArrayList headers;
    public byte body[];

    public int getContentLength() {
        // Stays -1 when the header is missing or not a number, which fetch treats as read until
        // close.
        int length = -1;
        try {
            String header = getHeader("content-length");
            if (header != null) {
                length = Integer.parseInt(header);
            }
        } catch (NumberFormatException e) {
            Log.e("HttpWorkaroundViaSockets", "getContentLength: " + e.toString());
        }
        return length;
    }

    public String getHeader(String name) {
        int headerCount = headers.size();
        // Starts at 1 because index 0 holds the status line; names compare case-insensitively and
        // continuation lines are joined with newlines.
        for (int i = 1; i < headerCount; i++) {
            String header = (String) headers.get(i);
            int s = header.indexOf(':');
            if (s >= 1) {
                String headerName = header.substring(0, s).trim();
                String headerValue = header.substring(s + 1).trim();
                if (headerName.equalsIgnoreCase(name)) {
                    StringBuilder builder = new StringBuilder( headerValue);
                    for (int j = i + 1; j < headerCount; j++) {
                        String contHeader = (String) headers.get(j);
                        // String.matches checks the whole string, so lines that begin with
                        // whitespace count as continuations.
                        if (!contHeader.matches("\\s.*"))
                            break;
                        builder.append("\n");
                        builder.append(contHeader.trim());
                    }
                    return builder.toString();
                }
            }
        }
        return null;
    }

    public void fetch(InetAddress hostAddr, int port, String path)
            throws IOException {
        Socket socket = new Socket();
        try {
        // readTimeout bounds each blocking read, so a stalled server raises an exception instead
        // of hanging; the finally block closes the socket on every path.
        socket.setSoTimeout(readTimeout);
        socket.setSoLinger(false, 0);
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(hostAddr, port), connectTimeout);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        InputStream input = new BufferedInputStream(socket.getInputStream());
        out.print("GET " + path + " HTTP/1.0\r\n" + "\r\n");
        out.flush();
        headers = new ArrayList();
        String header;
        while ((header = readLine(input)) != null) {
            if (header.length() == 0)
                break;
            headers.add(header);
        }
        // The second whitespace-separated token is the code, so 'HTTP/1.0 200 OK' gives '200';
        // fewer than three tokens leaves statusCode unchanged.
        if (headers.size() >= 1) {
            String statusLine = (String) headers.get(0);
            String codes[] = statusLine.split("\\s+");
            if (codes.length >= 3) {
                statusCode = codes[1].trim();
                if (statusCode.equals("200")) {
                    int contentLength = getContentLength();
                    if (contentLength < 0) {
                        body = readAll(input);
                    } else {
                        body = readFully(input, contentLength);
                    }
                }
            }
        }
        socket.shutdownInput();
        socket.shutdownOutput();
        input.close();
        out.close();
        } finally {
            socket.close();
        }
    }

}
