package com.talmelix.ecid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Various utility functions for the eCID library
 *
 */
public class EcidUtils implements Constants {
    static private Logger logger = null;

    /**
     * Build the host name of a service from the configuration
     * @param name
     * @return
     */
    static protected String buildHostName(String name) {
        PropertySet config = PropertySet.getInstance();

        StringBuilder sb = new StringBuilder();

        String domain = config.getString("Ops.Host.Env");
        String hostId = config.getString("Ops.Host." + name + "Name");

        // Lookup order is the per-service name, then Ops.Host.DefName, then "cas". With Env "qa"
        // and no names set, the result is "cas.qa.callerid-service.example".
        if ((hostId == null) || (hostId.length() <= 0)) {
            hostId = config.getString("Ops.Host.DefName");
        }

        if ((hostId == null) || (hostId.length() <= 0)) {
            hostId = "cas";
        }

        sb.append(hostId).append(".");

        if ((domain != null) && (domain.length() > 0)) {
            sb.append(domain).append(".");
        }

        sb.append("callerid-service.example");

        return sb.toString();
    }

    static protected int getHostPort(String name) {
        PropertySet config = PropertySet.getInstance();

        // -1 marks "not configured" so the default port is used. The final fallback is 0, which
        // buildUrl takes to mean "omit the port".
        int port = config.getIntOr("Ops.Host." + name + "Port", -1);
        if (port == -1) {
            port = config.getIntOr("Ops.Host.DefPort", 0);
        }

        return port;
    }

    private static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    //--------------------------------------------------------------------------
    protected static int hexValue(char c) {
        // fold lower case letters to upper case
        if (c >= 'a') {
            c &= 0x5f;
        }

        int value;
        if (c >= 'A') {
            value = c - 'A' + 10;
        } else {
            value = c - '0';
        }

        // Any character that is not a hex digit yields 0 rather than an error. So "zz" decodes to
        // 0x00, and so does '@' (value -1).
        if (value < 0 || value > 15) {
            value = 0;
        }

        return value;
    }

    //--------------------------------------------------------------------------
    static public int parseIntOrDefault(String value, int radix, int def) {
        int result = def;
        try {
            result = Integer.parseInt(value, radix);
        }
        catch(NumberFormatException e) {
            Log.w("Utils", "Bad Number format in parseInt '" + value + "'");
        }

        return result;
    }

    //--------------------------------------------------------------------------
    /**
     * Write a block of bytes out to the internal storage
     * @param filename
     * @param data - The data to write to the file
     * @return - 0 on success, -6 (file error) on failure
     */
    static public int writeFile(String filename, byte[] data) {
        int retval = -6;
        // Opening truncates any existing file. If the open fails, nothing is written or deleted,
        // and the call returns -6.
        FileOutputStream fos = EcidUtils.openFileOutput(filename);

        if (fos != null) {
            try {
                // An empty array still counts as success and leaves a zero-length file.
                if (data.length > 0) {
                    fos.write(data, 0, data.length);
                }

                // Reached only if the write did not throw. On failure the partial file is deleted
                // below, after the stream is closed.
                retval = 0;
            } catch (Exception e) {
            }

            try {
                fos.close();
            } catch (Exception e) {
            }

            // clean up resources/corrupted file
            if (retval != 0) {
                deleteInternalFile(filename);
            }
        }

        return retval;
    }

    //--------------------------------------------------------------------------
    /**
     * Retrieve the error message associated with an error code
     *
     * @param resultCode
     * @return - the message as a string (if found, empty otherwise)
     */
    static public String errorMessage(int resultCode) {
        String retval = "";

        switch (resultCode) {
            case 0:
                retval = "Success";
                break;

            case -1:
                retval = "Unspecified error";
                break;

            case -2:
                retval = "Bad parameter";
                break;

            case -3:
                retval = "Expired";
                break;

            case -4:
                retval = "Unable to load";
                break;

            case -5:
                retval = "Null ptr";
                break;

            case -6:
                retval = "File error";
                break;

            case -7:
                retval = "Read error";
                break;

            case -8:
                retval = "Bad record";
                break;

            case -9:
                retval = "File not found";
                break;

            case -10:
                retval = "Out of memory";
                break;

            case -11:
                retval = "Need more time";
                break;

            case -12:
                retval = "Wrong version";
                break;

            case -13:
                retval = "Server error";
                break;


            case -14:
                retval = "Buffer too small";
                break;

            case -15:
                retval = "Key not found";
                break;

            case -16:
                retval = "Parse failed";
                break;

            case -17:
                retval = "Cancelled";
                break;

            case -18:
                retval = "Request failed";
                break;

            case -19:
                retval = "Already running";
                break;

            case -20:
                retval = "Not registered";
                break;

            case -21:
                retval = "Shutdown";
                break;

            case 1:
                retval = "AUTHWAIT";
                break;
        }

        return retval;
    }


    //--------------------------------------------------------------------------
    /**
     * Retrieve the version string of the library
     * @param context
     * @return - the version string
     */
    static public String getVersion(Context context) {
        return context.getString(R.string.Version);
    }



    //--------------------------------------------------------------------------
    /**
     * Shortcut function to strip the +1 off of a phone number
     * @param num
     * @return
     */
    static public String stripCountryCode(String num) {
        String retval = null;

        if (num == null) {
        } else if (num.startsWith("+1") && num.length() == 12) {
            retval = num.substring(2);
        } else if (num.startsWith("1") && num.length() == 11) {
            retval = num.substring(1);
        } else {
            retval = num;
        }

        return retval;
    }

    //--------------------------------------------------------------------------
    /**
     * Utility function to remove all occurrences of a leading character
     * @param str
     * @param ch
     * @return
     */
    static public String stripLeading(String str, char ch) {
        String value = str;

        // Outer whitespace is trimmed before and after stripping, so " 00 5 " with '0' becomes
        // "5".
        if (str != null && str.length() != 0) {
            value = str.trim();
            int pos = 0;

            while (pos < value.length() && value.charAt(pos) == ch) {
                pos += 1;
            }

            value = value.substring(pos).trim();
        }

        return value;
    }



    //--------------------------------------------------------------------------
    /**
     * Utility function to convert a ; separated string to a url
     * @param config
     * @param suffix
     * @return
     */
    static public String urlFromParts(String config, String suffix) {
        String retval = null;
        String[] parts = config.split(";");

        // split drops trailing empty strings. An empty path field therefore gives only 3 parts,
        // and the call logs a warning and returns null instead of reaching the missing-suffix
        // check below.
        if (parts.length != 4) {
            Log.w("Utils", "urlFromParts wrong format for parts: " + config);
        } else {
            // A present but empty path is only warned about, and the URL is built without a path.
            if (parts[3].length() == 0) {
                Log.w("Utils", "urlFromParts Missing suffix: " + config);
            }

            String domain = suffix;

            if (parts[1].length() > 0) {
                domain = parts[1] + "." + suffix;
            }

            retval = buildUrlWithPort("http" + parts[0], domain, parts[2],
                    parts[3]);
        }

        return retval;
    }

    //--------------------------------------------------------------------------
    /**
     * Utility function to build a url out of parts
     * @param protocol - if null, use https for 443 or 8443 and http for anything else
     * @param domain
     * @param port - if 0 skip port in resulting url
     * @param path - if null skip path in resulting url
     * @return
     */
    static public String buildUrl(String protocol, String domain, int port,
                                  String path) {
        StringBuilder bld = new StringBuilder();
        String     proto = protocol;

        if (proto == null) {
            // The protocol is inferred only when none is given. 443 and 8443 map to https, and any
            // other port, including 0, maps to http.
            if (port == 443 || port == 8443) {
                proto = "https";
            } else {
                proto = "http";
            }
        }

        bld.append(proto).append("://").append(domain);

        if (port != 0) {
            bld.append(':').append(port);
        }

        if (!TextUtils.isEmpty(path)) {
            bld.append('/').append(path);
        }

        return bld.toString();
    }

    //--------------------------------------------------------------------------
    /**
     * Utility function to build a url out of parts, with port specified as string
     * @param protocol - if null, use https for 443 or 8443 and http for anything else
     * @param domain
     * @param path - if null skip path in resulting url
     * @param port - if null skip in resulting url
     * @return
     */
    static public String buildUrlWithPort(String protocol, String domain,
                                          String port, String path) {
        StringBuilder bld = new StringBuilder();
        String     proto = protocol;
        boolean    hasPort = !TextUtils.isEmpty(port);

        if (proto == null) {
            // An unparseable port string falls back to 0, which selects http. The raw string is
            // still appended unchanged below.
            int portNum = (hasPort) ? parseIntOrDefault(port, 10, 0) : 0;

            if (portNum == 443 || portNum == 8443) {
                proto = "https";
            } else {
                proto = "http";
            }
        }

        bld.append(proto).append("://").append(domain);

        if (hasPort) {
            bld.append(':').append(port);
        }

        if (!TextUtils.isEmpty(path)) {
            bld.append('/').append(path);
        }

        return bld.toString();
    }

    //--------------------------------------------------------------------------
    /**
     * Utility function to format a date as iso date string
     * @param date
     * @return
     */
    static public String formatIsoDate(Date date) {
        // ISO 8601 (RFC 3339) format in UTC
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return sdf.format(date);
    }



    //--------------------------------------------------------------------------------
    /**
     * Retrieve the text associated with an XML element
     * @param element
     * @return
     */
    static public String getElementText(Element element) {
        StringBuilder sb = new StringBuilder();
        NodeList children = element.getChildNodes();
        int numChild = children.getLength();

        // Only direct text children are collected. Text inside nested elements is ignored, and
        // CDATA nodes are skipped unless coalescing merged them into text.
        for (int j = 0; j < numChild; ++j) {
            Node node = children.item(j);

            if (node.getNodeType() == Node.TEXT_NODE) {
                sb.append(node.getNodeValue());
            }
        }

        return sb.toString().trim();
    }

    /**
     * Convert a byte array to a hex display string
     * @param buf
     * @return
     */
    static public String toHex(byte[] buf) {
        return (buf == null) ? "(null)" : toHexRange(buf, 0, buf.length);
    }

    /**
     * Create a hex string from a range of bytes
     * @param buf
     * @param offset
     * @param len
     * @return
     */
    static public String toHexRange(byte[] buf, int offset, int len) {
        if (buf == null) {
            return "(null)";
        } else if (buf.length < (offset + len)) {
            return null;
        } else {
            int    ndx = 0;
            char[] result = new char[len * 2];
            int    last = offset + len;

            for (int i = offset; i < last; i++) {
                byte b = buf[i];
                // Masking first keeps a sign-extended negative byte from indexing outside the
                // 16-entry table. For example, (byte)0xA5 becomes "a5".
                result[ndx++] = hexDigits[(b & 0xF0) >> 4];
                result[ndx++] = hexDigits[b & 0x0F];
            }

            return new String(result);
        }
    }


    //--------------------------------------------------------------------------
    /**
     * Utility function to return the md5 hash of a collection of strings
     *
     * @param args
     * @return
     */
    static public String md5Hex(String[] args) {
        String retval = null;

        try {
            // add properties to the message digest (in order of the array)
            MessageDigest md = MessageDigest.getInstance("MD5");

            for (String arg : args) {
                // Null and empty entries are skipped. ["a", null, "b"] therefore hashes the same
                // as ["a", "b"], and no separators are hashed, so ["ab"] gives the same result
                // too.
                if (!TextUtils.isEmpty(arg)) {
                    // Uses the platform default charset, so non-ASCII input can hash differently
                    // if that charset changes.
                    md.update(arg.getBytes());
                }
            }

            retval = toHex(md.digest());
        } catch (Exception e) {
            // Returns null on failure. A null args array also lands here, through the
            // NullPointerException.
            Log.d("Utils", "computeHash" + e);
            e.printStackTrace();
        }

        return retval;
    }

    //--------------------------------------------------------------------------
    static public Element findChild(Element parent, String name) {
        NodeList nodes = parent.getChildNodes();
        int numNodes = nodes.getLength();

        for (int i = 0; i < numNodes; ++i) {
            Node node = nodes.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;

                // Returns the first direct child with a matching tag. Deeper descendants are not
                // searched.
                if (element.getTagName().equals(name)) {
                    return element;
                }
            }
        }

        return null;
    }



    //--------------------------------------------------------------------------
    /**
     * Display a system notification
     * @param id       - Notification ID (for clearing later)
     * @param titleId  - Title string resource ID
     * @param textId   - Message body string resource ID
     * @param tickerId - Ticker string resource ID
     * @param intent   - Intent for display on notification activation
     * @param error    - Use error notification properties
     * @param deleteNotificationIntent - Intent to receive when notification is cleared
     */
    static public void showNotification(int id, int titleId, int textId, int tickerId,
                                        Intent intent, boolean error,
                                        PendingIntent deleteNotificationIntent) {
        PropertySet config = PropertySet.getInstance();
        Context context = App.instance;

        String title = (titleId == 0) ? null : config.expand(
                context.getString(titleId));
        // A zero titleId gives a null title. A zero tickerId falls back to the expanded body text.
        String text = config.expand(context.getString(textId));
        String ticker = (tickerId == 0) ? text : config.expand(
                context.getString(tickerId));

        postNotification(context, id, title, text, ticker, intent,
                PendingIntent.FLAG_ONE_SHOT,
                error ? (Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL)
                        : Notification.FLAG_AUTO_CANCEL,
                Notification.DEFAULT_ALL, deleteNotificationIntent);
    }

    //--------------------------------------------------------------------------
    /**
     * Display a system notification
     * @param context - Sytem context
     * @param id      - Notification ID (for clearing later)
     * @param title   - Notification title (may be null)
     * @param text    - Notification message text
     * @param ticker  - Notification message text (scrolling on status bar)
     * @param intent  - Intent for display on notification activation
     * @param pendingFlags - Flags for intent
     * @param flags   - Notification flags
     * @param defaults - Default notification value
     * @param deleteNotificationIntent - Intent to receive when notification is cleared
     */
    static public void postNotification(Context context, int id, String title,
                                         String text, String ticker, Intent intent, int pendingFlags,
                                         int flags, int defaults, PendingIntent deleteNotificationIntent) {
        // Request code 0 is shared by every call, so PendingIntents whose Intents match are
        // treated as the same one. The flags decide whether it is reused.
        PendingIntent pending = PendingIntent.getActivity(context, 0,
                intent, pendingFlags);

        // The title is passed as the initial ticker. A non-null ticker then replaces it below.
        Notification notification = new Notification(R.drawable.app_notify,
                title, System.currentTimeMillis());
        notification.setLatestEventInfo(context, title, text, pending);
        if (ticker != null) {
            notification.tickerText = ticker;
        }
        notification.flags = flags;
        notification.defaults = defaults;

        notification.deleteIntent = deleteNotificationIntent;

        // Send the notification.
        NotificationManager nm =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);


        nm.notify(id, notification);
    }

    static public void logHexDump(String tag, byte[] buf, int offset, int len,
                                  String desc) {
        try {
            Log.d(tag, "----- BEGIN " + desc + " -----");
            StringBuilder bld = new StringBuilder(60);
            int end = offset + len;
            // The first row is aligned down to a 16-byte boundary so addresses line up. For offset
            // 0x13 the first row is labelled 0010, and printing starts at byte 0x13.
            int start = offset & (~0xF);

            // Each pass prints one row. end is exclusive, so len 0 prints only the BEGIN and END
            // markers.
            for (int i = start; i < end; i += 16) {
                bld.setLength(0);
                bld.append(String.format("%04x: ", i));
                int max = Math.min(i + 16, end);
                // the first row may begin before the requested offset
                int byt = Math.max(i, offset);

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    // The fourth, eighth and twelfth bytes get extra trailing spaces. This splits
                    // each 16-byte row into visual groups of four, with a wider gap in the middle.
                    bld.append(String.format("%02x  ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x   ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x  ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x ", buf[byt++]));
                }

                if (byt >= offset && byt < max) {
                    bld.append(String.format("%02x", buf[byt++]));
                }

                Log.d(tag, bld.toString());
            }

            Log.d(tag, "------ END " + desc + " ------");
        } catch (Exception e) {
            Log.w(tag, "Exception logging buffer " + desc + ": " + e);
        }
    }

    static public void logLines(String tag, byte[] buf, String desc) {
        try {
            InputStreamReader ir = new InputStreamReader(new ByteArrayInputStream(buf),
                    "UTF8");
            BufferedReader br = new BufferedReader(ir);
            Log.d(tag, "----- BEGIN " + desc + " -----");
            String line;

            while ((line = br.readLine()) != null) {
                Log.d(tag, line);
            }

            Log.d(tag, "------ END " + desc + " ------");
        } catch (Exception e) {
            Log.w(tag, "Exception logging buffer " + desc + ": " + e);
        }
    }



    //--------------------------------------------------------------------------
    /**
     * Check whether external storage is available
     *
     * @return
     */
    static public boolean isExternalStorageAvailable() {
        boolean retval = false;

        String state = Environment.getExternalStorageState();
        // A read-only mount counts as available, because callers here only read.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            retval = true;
        }

        return retval;
    }

    //--------------------------------------------------------------------------
    /**
     * Shortcut function to access a file in external storage as a whole
     *
     * @param filename
     * @return
     */
    static public byte[] readExternalFile(Context context, String filename) {
        byte[] retval = null;

        try {
            if (EcidUtils.isExternalStorageAvailable()) {
                File f = Environment.getExternalStorageDirectory();
                f = new File(f, filename);

                // readStream closes the stream; the finally also closes it when readStream throws.
                // A missing file or unavailable storage returns null.
                if (f.exists()) {
                    FileInputStream fis = new FileInputStream(f);
                    try {
                        retval = EcidUtils.readStream(fis);
                    } finally {
                        fis.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.d("Utils",
                    String.format("Unable to read external file '%s': %s", filename,
                            e.toString()));
        }

        return retval;
    }

    //--------------------------------------------------------------------------
    /**
     * Read an input stream as a whole
     *
     * @param is
     * @return
     * @throws IOException
     */
    public static byte[] readAll(InputStream is) throws IOException {
        byte[] buffer = new byte[256];
        int bytesRead = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Only -1 ends the loop. This method does not close the stream; readAsset closes it
        // afterward.
        while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }

        byte[] retval = baos.toByteArray();
        baos.close();

        return retval;
    }

    /**
     * Compute the md5 hash of a data buffer + salt
     *
     * @param buf
     * @param offset
     * @param len
     * @param salt
     * @return
     */
    static public byte[] md5Digest(byte[] buf, int offset, int len, byte[] salt) {
        byte[] hash = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // The data is hashed before the salt, so swapping the order changes the digest.
            md.update(buf, offset, len);
            md.update(salt);

            hash = md.digest();
        } catch (Exception e) {
            Log.d("Utils", "computeHash" + e);
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Compute the md5 hash of data buffer + salt
     *
     * @param msg
     * @param salt
     * @return
     */
    static public byte[] md5Digest(byte[] msg, byte[] salt) {
        byte[] hash = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(msg);
            md.update(salt);

            hash = md.digest();
        } catch (Exception e) {
            Log.d("Utils", "computeHash" + e);
            e.printStackTrace();
        }

        return hash;
    }

    //-----------------------------------------------------------------------------
    /**
     * Generate the client id string
     *
     * @return - the id
     */
    static public String buildClientId(Context context) {
        PropertySet config = PropertySet.getInstance();
        // The platform tag depends on the State.InvalidItemID flag. The fields are ';'-separated:
        // platform, then CAR, MAN and MOD, then version, then the two fixed numbers.
        String platform = config.getBoolean("State.InvalidItemID") ?
                "ECID;BB;" :
                "ECID;AND;";

        StringBuilder id = new StringBuilder(platform);
        id.append(TalmelixBuild.CAR).append(";");
        id.append(TalmelixBuild.MAN).append(";");
        id.append(TalmelixBuild.MOD).append(";");
        id.append(App.instance.getString(R.string.Version)).append(";");

        // fixed phone id and bid values
        id.append(27364).append(";");
        id.append(67566);

        return id.toString();
    }

    static public String trimBoth(String str, char ch) {
        // Leading characters are stripped first. Surrounding whitespace is trimmed at each stage,
        // and null passes through as null.
        return trimTrailing(stripLeading(str, ch), ch);
    }

    //--------------------------------------------------------------------------
    /**
     * Utility function to remove all occurrences of a trailing character
     *
     * @param str
     * @param ch
     * @return
     */
    static public String trimTrailing(String str, char ch) {
        String retval = str;

        if (str != null && str.length() != 0) {
            retval = str.trim();
            int pos = retval.length() - 1;
            boolean foundNonSpace = false;

            // Scans back from the end for the first character that differs from ch. pos then
            // becomes an exclusive end index for substring.
            while (pos >= 0) {
                if (retval.charAt(pos) != ch) {
                    foundNonSpace = true;
                    pos += 1;
                    break;
                }

                pos -= 1;
            }

            if (foundNonSpace) {
                retval = retval.substring(0, pos).trim();
            } else {
                retval = "";
            }
        }

        return retval;
    }

    //--------------------------------------------------------------------------
    /**
     * Convert a hex string to a byte array
     *
     * @param hexData
     * @return
     */
    static public byte[] hexToBytes(String hexData) {
        byte[] bytes = new byte[0];

        if (hexData != null) {
            int len = hexData.length();
            // An odd-length string rounds up. The last byte then takes its single digit as the
            // high nibble, so "abc" gives {0xab, 0xc0}.
            int byteLen = (len + 1) / 2;
            bytes = new byte[byteLen];
            int pos = 0;

            for (int i = 0; i < byteLen; ++i) {
                // Non-hex characters decode as 0 through hexValue. The result never fails, and
                // null input gives an empty array.
                int b = hexValue(hexData.charAt(pos++)) << 4;

                if (pos < len) {
                    b |= hexValue(hexData.charAt(pos++));
                }

                bytes[i] = (byte) b;
            }
        }

        return bytes;
    }

    //--------------------------------------------------------------------------
    static public String getChildText(Element parent, String name) {
        String retval = null;

        Element child = findChild(parent, name);

        if (child != null) {
            retval = getElementText(child);
        }

        return retval;
    }

    /**
     * Parse a block of binary XML data
     *
     * @param data
     * @return
     */
    static public Element parseXml(byte[] data) {
        Element root = null;

        if (data != null) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setCoalescing(true);
                dbf.setExpandEntityReferences(true);
                dbf.setIgnoringComments(true);
                // Whitespace-only text is dropped only when a DTD declares element content.
                // getElementText trims the text anyway.
                dbf.setIgnoringElementContentWhitespace(true);

                // do not resolve external entities
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // parser does not support these features
                }

                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new ByteArrayInputStream(data));
                root = doc.getDocumentElement();
            } catch (Exception e) {
            }
        }

        return root;
    }

    static public void logBytes(String tag, byte[] buf, String desc) {
        // A null buf throws NullPointerException here, before logHexDump's own exception guard can
        // catch it.
        EcidUtils.logHexDump(tag, buf, 0, buf.length, desc);
    }

    /**
     * Check if a string is 10 digits long
     */
    static public boolean isTenDigits(String str) {
        boolean retval = false;
        // A null str throws NullPointerException. Only ASCII digits '0'-'9' are accepted.
        int len = str.length();

        if (len == 10) {
            retval = true;
            for (int i = 0; retval && i < len; ++i) {
                char ch = str.charAt(i);

                if (ch < '0' || ch > '9') {
                    retval = false;
                }
            }
        }

        return retval;
    }

    /**
     * Read a block of data from an input stream
     *
     * @param is
     * @return
     * @throws IOException
     */
    public static byte[] readStream(InputStream is) throws IOException {
        byte[] readBuffer = new byte[512];
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int bytesRead;

        do {
            // A read of 0 bytes also ends the loop, as does -1. The stream is closed here, so the
            // caller must not reuse it.
            bytesRead = is.read(readBuffer);

            if (bytesRead > 0) {
                out.write(readBuffer, 0, bytesRead);
            }
        } while (bytesRead > 0);

        is.close();
        byte[] bytes = out.toByteArray();
        out.close();

        return bytes;
    }

    /**
     * Return the 2 digit language code
     *
     * @param context
     * @return
     */
    static public String getLanguageCode(Context context) {
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        // Falls back to "en" when the locale has no language. Longer codes are cut to their first
        // two letters.
        if (lang.length() <= 0) {
            lang = "en";
        } else if (lang.length() > 2) {
            lang = lang.substring(0, 2);
        }

        return lang;
    }

    /**
     * Check if a string is has only hex characters
     */
    static public boolean isHex(String str) {
        boolean retval = true;
        // An empty string returns true. A null str throws NullPointerException.
        int len = str.length();

        for (int i = 0; retval && i < len; ++i) {
            char ch = str.charAt(i);

            if (!((ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f') ||
                    (ch >= '0' && ch <= '9'))) {
                retval = false;
            }
        }

        return retval;
    }

    static public Time parseTime(String timeString) {
        Time retval = null;

        try {
            retval = new Time("GMT");
            retval.parse3339(timeString);
            // The true argument tells normalize to ignore the DST flag when recomputing the
            // fields.
            retval.normalize(true);
        } catch (Exception e) {
            retval = null;
        }

        // Fallback for timestamps that parse3339 rejects. The fraction is normalized to ".000" and
        // the parse is retried once.
        if (retval == null) {
            int dotPos = timeString.indexOf('.');
            int plusPos = timeString.indexOf('+');

            if (plusPos < 0) {
                // With no '+', the last '-' is taken as the offset sign. A string with no offset
                // but a date still finds the '-' inside the date and gets cut there, so that retry
                // fails and null is returned.
                plusPos = timeString.lastIndexOf('-');
            }

            if (plusPos >= 0) {
                // Example: "2020-01-02T03:04:05.5+01:00" becomes "2020-01-02T03:04:05.000+01:00".
                // Input with no fraction gets ".000" inserted before the offset.
                int end = (dotPos < 0) ? plusPos : dotPos;
                timeString = timeString.substring(0, end) + ".000" +
                        timeString.substring(plusPos);

                try {
                    retval = new Time("GMT");
                    retval.parse3339(timeString);
                    retval.normalize(true);
                } catch (Exception e) {
                    retval = null;
                }
            }
        }

        return retval;
    }

    /**
     * Load the contents of an asset file
     *
     * @param filename
     * @return
     */
    static public byte[] readAsset(String filename) {
        byte[] retval = null;
        Context context = App.instance;

        try {
            AssetManager mgr = context.getAssets();
            InputStream is = mgr.open(filename);
            try {
                retval = readAll(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            Log.e("Utils",
                    "Failed to read asset file \"" + filename + "\" - " + e.toString());
        }

        return retval;
    }

    static public Element parseXmlString(String data) {
        // getBytes uses the default charset, while the parser reads the encoding from the
        // declaration, so non-ASCII text can mismatch.
        return (data == null) ? null : parseXml(data.getBytes());
    }

    /**
     * Shortcut function to open a file in internal storage for input
     *
     * @param filename
     * @return
     */
    static public FileInputStream openFileInput(String filename) {
        File f = getFile(filename);

        FileInputStream fis = null;
        try {
            // Returns null if the file is missing or cannot be opened.
            fis = new FileInputStream(f);
        } catch (Exception e) {
        }

        return fis;
    }

    /**
     * Shortcut function to open a file in internal storage for output
     *
     * @param filename
     * @return
     */
    static public FileOutputStream openFileOutput(String filename) {
        File f = getFile(filename);

        FileOutputStream fos = null;
        try {
            // Returns null on any error, such as a missing directory or no permission, instead of
            // throwing.
            fos = new FileOutputStream(f);
        } catch (Exception e) {
        }

        return fos;
    }

    /**
     * Shortcut function to retrieve a file reference in internal storage for
     * reading or writing
     *
     * @param filename
     * @return
     */
    static public File getFile(String filename) {
        File home = App.instance.getFilesDir();
        return new File(home, filename);
    }

    /**
     * Shortcut function to access a file in internal storage as a whole
     *
     * @param filename
     * @return
     */
    static public byte[] readInternalFile(String filename) {
        byte[] data = null;
        FileInputStream fis = openFileInput(filename);

        if (fis == null) {
        } else {
            boolean success = true;
            byte[] chunk = new byte[256];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                while (true) {
                    int len = fis.read(chunk, 0, chunk.length);

                    // A read of 0 bytes also counts as end of file.
                    if (len <= 0) {
                        break;
                    }

                    baos.write(chunk, 0, len);
                }
            } catch (Exception e) {
                success = false;
            }

            // Null means either that the file could not be opened or that a read failed partway.
            // An existing empty file yields an empty array.
            if (success) {
                data = baos.toByteArray();
            }

            try {
                fis.close();
            } catch (Exception e) {
            }

            try {
                baos.close();
            } catch (Exception e) {
            }
        }

        return data;
    }

    public static boolean deleteInternalFile(String filename) {
        Context context = App.instance;
        return context.deleteFile(filename);
    }
}
