/*
 * Gates app startup on a remote subscription check. The constructor reads three app properties
 * and, if any is missing, clears verifyUrl so that verify() returns true at once. verify() shows a
 * status message, sends an HTTP request built from those properties and treats no response, an
 * empty body or a non-200 status as failure and a body starting with '0' as invalid. On failure it
 * shows the reason, waits, calls notifyDestroyed and returns false. Messages pass through wrapText
 * into the lines field, which paint draws in a dark band centered vertically, with the app name
 * and icon above it.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SubscriptionCanvas extends Canvas {
    
    /** Delay in ms before the app exits, so that the user can read why the application exits. */
    private long checkDelayMillis = 5000;
    /** Storage size to store an http response for a subscription check request. */
    private int bufferSize = 256;

    private String checkingText = "Checking Subscription";
    private String invalidText = "Invalid Subscription";
    private String failText = "Could not verify subscription. Exiting...";

    private Font font;
    private Image icon;
    private String appName;
    private String verifyUrl = null;

    private int canvasWidth = 128;
    private int canvasHeight = 128;

    private String[] lines = new String[0];
    private String deviceId = null;
    private String qiid = null;
    private MIDlet midlet = null;

    public SubscriptionCanvas(MIDlet midlet) {
        verifyUrl = midlet.getAppProperty("MRC-VerifyUrl");
        deviceId = midlet.getAppProperty("CarrierDeviceId");
        qiid = midlet.getAppProperty("QIID");
        this.midlet = midlet;
       // A null verifyUrl is the only signal verify() checks, so the icon, name and font are
       // loaded only when all three properties exist.
       if (verifyUrl == null  || deviceId == null || qiid == null) {
			verifyUrl = null;
			return;
		}
        appName = getAppName(midlet);
        icon = loadIcon(midlet);
        try {
            // The sizes start at 128x128 and are kept if querying the canvas size throws.
            canvasWidth = this.getWidth();
            canvasHeight = this.getHeight();
        } catch (Throwable ex) {
        }
        try {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        } catch (Throwable ex) {
            font = Font.getDefaultFont();
        }
    }


	/** Verify subscription status. If successful then return 'true' else return 'false'. */
    public final boolean verify() {
    	if (verifyUrl == null) {
			return true;
		}
         lines = wrapText(checkingText, canvasWidth);
        Display.getDisplay(midlet).setCurrent(this);
        repaint();
        // Forcing the paint here puts the checking message on screen before the blocking network
        // call.
        serviceRepaints();
        String result = null;
        byte[] ret;
        // The request is verifyUrl followed by "?U=" with the device ID and "&G=" with the QIID.
        if (((ret = fetch(verifyUrl + "?U=" + deviceId + "&G=" + qiid)) == null) || ret.length <= 0){
			result = failText;
        } else {
            // Only the first byte is inspected, so any non-empty 200 response not starting with
            // '0', such as "1", counts as valid.
            if (ret[0] == '0') {
                result = invalidText;
            }
        }
        try {
            if (result != null) {
                lines = wrapText(result, canvasWidth);
                repaint();
                serviceRepaints();
                Thread.sleep(checkDelayMillis);
            }
        } catch (Exception ignored) {
        }
        if (result == null){
			try {
				lines = wrapText("Subscription is Valid", canvasWidth);
				repaint();
        		serviceRepaints();
        		Thread.sleep(1500);
			} catch (Exception ignored) {
        	}
        	// clear text
        	checkingText = invalidText = failText = null;
            return true;
        }
       midlet.notifyDestroyed();
        return false;

    }

    public final void paint(Graphics g) {
        if (lines == null) {
            return;
        }
        // Example with lineHeight 12, two lines and no icon: boxHeight = 10 + 14*2 + 4 + 12 = 54,
        // so on a 128-pixel canvas Y = (128 - 54) >> 1 = 37.
        int lineHeight = font.getHeight();

        g.setColor(0x00FFFFFF);

        g.fillRect(0, 0, canvasWidth, canvasHeight);
        int boxHeight = 10;
        boxHeight += (lineHeight + 2/*gap*/) * lines.length + 4; // Text rendered height
        if (icon != null) {
            boxHeight += icon.getHeight();
        } else {
            boxHeight += lineHeight;
        }

        int maxWidth = 0;
        for (int j = 0; j < lines.length; j++) {
            int w = font.stringWidth(lines[j]);
            maxWidth = maxWidth < w ? w : maxWidth;
        }
        int X = (canvasWidth - maxWidth) >> 1;
        int Y = (canvasHeight - boxHeight) >> 1;

        g.setColor(0x00333333);
        g.fillRect(0, Y, canvasWidth, boxHeight + 2);
        g.setColor(0x00ffffff);
        g.setFont(font);
        for (int j = 0; j < lines.length; j++) {
            // Lines are stacked up from the bottom of the box; with lineHeight 12 the last line's
            // top is Y + boxHeight - 18.
            int Y2 = Y + boxHeight - ((lineHeight + 2) * (lines.length - j) + 4);
            g.drawString(lines[j], X, Y2, Graphics.LEFT | Graphics.TOP);
        }
        int pX = (canvasWidth - font.stringWidth(appName)) >> 1;
        if (icon != null) {
            // Moving left from the name's centered x by half of the icon width plus the 4-pixel
            // gap centers icon, gap and name together as one row.
            int w = (((pX << 1) - icon.getWidth()) - 4) >> 1;
            g.drawImage(icon, w, Y + 4, Graphics.LEFT | Graphics.TOP);
            pX = w + (icon.getWidth() + 4);
            // When the icon is taller than a text line, the name moves down by half the difference
            // so it sits level with the icon's middle.
            int h = icon.getHeight() - lineHeight;
            int px = h > 0 ? (h >> 1) : 0;
            Y += px;
        }
        g.drawString(appName, pX, Y + 4, Graphics.LEFT | Graphics.TOP);
    }

    private byte[] fetch(String fetchLoc) {
        if (!fetchLoc.startsWith("http://")) {
            fetchLoc = "http://" + fetchLoc;
        }
        InputStream ins = null;
        HttpConnection httpCon = null;
        byte[] buf = null;
        try {
            httpCon = (HttpConnection) Connector.open(fetchLoc);
            ins = httpCon.openInputStream();
            httpCon.getLength();
            int ret, pos = 0;
            buf = new byte[bufferSize];
            // At most bufferSize bytes are read, stopping early at end of stream, and the result
            // is trimmed to the bytes actually received.
            while (pos < buf.length && (ret = ins.read(buf, pos, buf.length - pos)) != -1) {
                pos += ret;
            }
            byte[] buf2 = new byte[pos];
            System.arraycopy(buf, 0, buf2, 0, pos);
            buf = buf2;
            // The status is checked after reading, so a non-200 response yields null even when it
            // had a body.
            if (httpCon.getResponseCode() != HttpConnection.HTTP_OK) {
                buf = null;
            }
        } catch (Exception ex) {
            buf = null;
        }
        // The stream and connection are closed in separate try blocks so that a failure closing
        // one still lets the other close.
        try {
            if (ins != null) {
                ins.close();
            }
            ins = null;
        } catch (Exception ignored) {
        }
        try {
            if (httpCon != null) {
                httpCon.close();
            }

        } catch (Exception ignored) {
        }
        return buf;
    }

    private static String getAppName(MIDlet midLet) {
        try {
            String name = midLet.getAppProperty("MIDlet-1");
            // The name is the text before the first comma of MIDlet-1; a missing property or comma
            // throws and null is returned.
            int sep = name.indexOf(',');
            name = name.substring(0, sep);
            return name;
        } catch (Exception ex) {
        }
        return null;
    }

    private static Image loadIcon(MIDlet midLet) {
        try {
            String appImage = midLet.getAppProperty("MIDlet-Icon");
            if (appImage == null) {
                String name = midLet.getAppProperty("MIDlet-1");
                int s1 = name.indexOf(',');
                int s2 = name.indexOf(',', s1 + 1);
                // Without MIDlet-Icon, the icon path is taken as the second comma-separated field
                // of MIDlet-1, and a blank path of two characters or fewer gives no icon.
                appImage = name.substring(s1 + 1, s2);
            }
            if (appImage == null || appImage.trim().length() <= 2) {
                return null;
            }
            return Image.createImage(appImage);
        } catch (Exception ex) {
        }
        return null;

    }

    private String[] wrapText(String arg, int width) {
        if (arg == null) {
            return null;
        }
        // First pass compacts the text in place: runs of spaces and tabs become one space,
        // whitespace at the start, at the end and after a newline is dropped, and other control
        // characters become '?'. For example "  a \t b " becomes "a b".
        char[] value = arg.toCharArray();
        int valueCount = 0;
        boolean lastWasSpace = true;
        for (int j = 0; j < arg.length(); j++) {
            if (value[j] == ' ' || value[j] == '\t') {
                lastWasSpace = true;
            } else if (value[j] == '\n') {
                value[valueCount++] = value[j];
                lastWasSpace = true;
            } else {
                if (value[j] < ' ') {
                    value[j] = '?';
                }
                if (lastWasSpace && valueCount > 0 && value[valueCount - 1] != '\n') {
                    value[valueCount++] = ' ';
                }
                value[valueCount++] = value[j];
                lastWasSpace = false;
            }
        }

        Vector list = new Vector();
        int lastIndex = 0;
        int end = 0;
        int span = 0;
        int idx = 0;
        // Second pass adds up character widths; once span reaches width the line breaks at that
        // character if it is a space, otherwise at the last space since lastIndex, excluding the
        // space itself.
        while (idx < valueCount) {
            if (value[idx] == '\n') {
                end = idx;
                idx++;
            } else {
                span += font.charWidth(value[idx]);
                if (span < width) {
                    idx++;
                    continue;
                }

                if (value[idx] == ' ') {
                    end = idx;
                    idx++;
                } else {
                    end = idx;
                    while (--end > lastIndex && value[end] != ' ') {
                    }
                    if (end > lastIndex) {
                        idx = end + 1;
                    } else {
                        // With no space to break at, the line ends at the character that
                        // overflowed and scanning resumes after the next space or newline.
                        end = idx;
                        while (idx < valueCount && value[idx] != '\n' && value[idx] != ' ') {
                            idx++;
                        }
                        idx++;
                    }
                }
            }
            // A newline directly after the previous break yields an empty string, so blank lines
            // are kept.
            if (end > lastIndex) {
                list.addElement(new String(value, lastIndex, end - lastIndex));
            } else {
                list.addElement("");
            }
            lastIndex = idx;
            span = 0;
        }
        // Whatever follows the last break becomes the final line.
        if (idx > lastIndex) {
            list.addElement(new String(value, lastIndex, idx - lastIndex));
        }
        String ret[] = new String[list.size()];
        for (int j = 0; j < list.size(); j++) {
            ret[j] = (String) list.elementAt(j);
        }
        return ret;
    }
}
