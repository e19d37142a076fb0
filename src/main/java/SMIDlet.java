/*
 * The MIDlet creates the display and a BusinessGame, then keeps startApp polling until the static
 * finished and active flags are both true, and then destroys itself. Static helpers wrap text into
 * BusinessGame.messageList using the widths of BusinessGame.currentFont, convert strings to and
 * from two-byte low-byte-first characters, and pack ints little-endian. The instance methods form
 * a text reader: setInput chooses an encoding, the first read call loads the whole stream into
 * text, and readLine, readAll and readChars advance a shared position through it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class SMIDlet extends MIDlet
{

    public static Display display;
    private static BusinessGame game = null;
    public static boolean active;
    public static boolean finished;

    static
    {
        System.gc();
    }

    public SMIDlet()
    {
        active = true;
        finished = false;
    }

    protected void pauseApp()
    {
    }

    protected void startApp()
    {
        if(display == null)
            display = Display.getDisplay(this);
        if(game == null)
            game = new BusinessGame(this);
        // startApp only returns after finished and active are both true, checking every 200 ms,
        // and then shuts the MIDlet down.
        do
        {
            if(finished && active)
                break;
            try
            {
                Thread.sleep(200L);
            }
            catch(Exception exception) { }
        } while(true);
        destroyApp(true);
    }

    protected void destroyApp(boolean flag)
    {
        display.setCurrent(null);
        game = null;
        notifyDestroyed();
    }

    public static void wrapText(String s)
    {
        wrapText(s, 161);
    }

    public static void wrapText(String s, int i)
    {
        BusinessGame.messageList = null;
        BusinessGame.messageList = new Vector();
        // findLineBreak returns 0 when the rest fits on one line, so the remainder becomes the
        // last line; a break that falls just after a newline drops the newline from the stored
        // line.
        do
        {
            int j = findLineBreak(s, BusinessGame.currentFont, i, false);
            if(j == 0)
            {
                BusinessGame.messageList.addElement(s);
                return;
            }
            String s1;
            if(s.charAt(j - 1) == '\n')
                s1 = s.substring(0, j - 1);
            else
                s1 = s.substring(0, j);
            BusinessGame.messageList.addElement(s1);
            s = s.substring(j, s.length());
        } while(true);
    }

    public static int findLineBreak(String s, Font font, int i, boolean flag)
    {
        // j holds the index of the last character that still fitted, and k holds the running pixel
        // width.
        int j = 0;
        int k = 0;
        for(int l = 0; l < s.length(); l++)
        {
            if(s.charAt(l) == '\n')
                return l != 0 ? j + 2 : j + 1;
            k += font.charWidth(s.charAt(l));
            if(k > i)
            {
                // Example with width 10 and 4-pixel characters: the third character brings the
                // width to 12, j is 1 and the method returns 2, so that character starts the next
                // line. With flag set, the break moves back to the last character below '0' or at
                // or above 128.
                if(flag)
                {
                    for(int i1 = j; i1 >= 0; i1--)
                    {
                        if(s.charAt(i1) >= '0' && s.charAt(i1) < '\200')
                            continue;
                        j = i1;
                        break;
                    }
                }
                return j + 1;
            }
            j = l;
        }
        return 0;
    }

    public static String decodeUnicode(byte data[], int start, int end)
    {
        StringBuffer buffer = new StringBuffer();
        int k = start;
        do
        {
            // end is inclusive: with start 0 and end 4, at most three characters are read, from
            // bytes 0 to 5.
            if(k > end)
                break;
            if(data[k] == 0 && data[k + 1] == 0)
                break;
            // Characters are stored low byte first. A pair of zero bytes ends the string early.
            // The check reads k + 1, so end must be the index of a low byte no greater than
            // length - 2.
            buffer.append((char)((0xff & data[k]) | data[k + 1] << 8));
            k += 2;
        } while(true);
        return new String(buffer);
    }

    public static byte[] toUnicodeBytes(String text)
    {
        int i = text.length();
        // The low byte comes first, the order decodeUnicode reads; for example 'A' becomes 41 00.
        // No zero pair is added at the end.
        byte data[] = new byte[i << 1];
        int j = 0;
        for(int k = 0; k < i; k++)
        {
            char c = text.charAt(k);
            data[j++] = (byte)(c & 0xff);
            data[j++] = (byte)(c >> 8);
        }

        return data;
    }

    public static void writeIntLE(byte data[], int offset, int value)
    {
        // The least significant byte comes first, so 0x12345678 is stored as 78 56 34 12.
        data[offset] = (byte)(value & 0xff);
        data[offset + 1] = (byte)(value >> 8 & 0xff);
        data[offset + 2] = (byte)(value >> 16 & 0xff);
        data[offset + 3] = (byte)(value >> 24);
    }

    public static int readIntLE(byte data[], int offset)
    {
        int j = data[offset];
        // Adding 256 to each negative byte gives 0 to 255. The top byte shifted by 24 restores the
        // sign bit, so any value written by writeIntLE, negative ones included, reads back
        // unchanged.
        if(j < 0)
            j += 256;
        int k = data[offset + 1];
        if(k < 0)
            k += 256;
        j += k << 8;
        k = data[offset + 2];
        if(k < 0)
            k += 256;
        j += k << 16;
        k = data[offset + 3];
        if(k < 0)
            k += 256;
        j += k << 24;
        return j;
    }

    public void setInput(InputStream in, String encodingName) throws UnsupportedEncodingException
    {
        input = in;
        // The names must match exactly. Codes 10 and 20 select the branches in loadText. For any
        // other name the exception is thrown after input has already been replaced.
        if("UTF8".equals(encodingName))
        {
            encoding = 10;
        } else
        {
            if("Unicode".equals(encodingName))
            {
                encoding = 20;
                return;
            }
            throw new UnsupportedEncodingException(encodingName);
        }
    }

    public String readLine() throws IOException
    {
        if(text == null)
            loadText();
        if(position >= text.length())
            return null;
        // Example "a\r\nb": the first call returns "a" and moves position to 3, the next returns
        // "b", and after that null.
        int i = text.indexOf('\n', position);
        if(i == -1)
        {
            int j = position;
            position = text.length();
            return text.substring(j);
        }
        String s = text.substring(position, i);
        position = i + 1;
        if(s.endsWith("\r"))
            return s.substring(0, s.length() - 1);
        else
            return s;
    }

    public String readAll() throws IOException
    {
        if(text == null)
            loadText();
        if(position >= text.length())
            return null;
        // Empty lines, including lines that held only a carriage return, are left out. Every kept
        // line ends with a newline, and position ends at the end of text.
        StringBuffer buffer = new StringBuffer();
        String s;
        while((s = readLine()) != null) 
            if(!s.equals(""))
            {
                buffer.append(s);
                buffer.append('\n');
            }
        System.out.println(buffer.toString());
        return buffer.toString();
    }

    public int readChars(char ac[], int i, int j) throws IOException
    {
        if(text == null)
            loadText();
        // The count is cut to what is left, so 5 remaining characters and a request for 8 copy 5;
        // at the end 0 is returned, not -1.
        if(j > text.length() - position)
            j = text.length() - position;
        text.getChars(position, position + j, ac, i);
        position += j;
        return j;
    }

    public void close() throws IOException
    {
        input.close();
    }

    public void loadText()
        throws IOException
    {
        try
        {
            byte data[] = new byte[4096];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // two placeholder bytes, later filled with the length prefix that readUTF expects
            out.write(0);
            out.write(0);
            int i;
            // The whole stream is read in 4096-byte chunks until read returns 0 or less.
            for(i = input.read(data); i > 0; i = input.read(data))
                out.write(data, 0, i);

            out.close();
            data = out.toByteArray();
            // The payload length is written high byte first, as readUTF expects; for example 300
            // bytes gives 0x01 and 0x2C.
            data[0] = (byte)((data.length - 2 & 0xff00) >> 8);
            data[1] = (byte)(data.length - 2);
            switch(encoding)
            {
            case 10:
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                text = in.readUTF();
                in.close();
                break;

            case 20:
                StringBuffer buffer = new StringBuffer();
                // The first two payload bytes are read high byte first as a possible byte order
                // mark. FFFE swaps the roles of j and k to little-endian, FEFF keeps big-endian,
                // and any other value is kept as the first character.
                char c = (char)(data[2] << 8 & 0xff00 | data[3] & 0xff);
                int j = 0;
                int k = 1;
                switch(c)
                {
                case 65534: // '\uFFFE'
                    j = 1;
                    k = 0;
                    break;

                case 65279: // '\uFEFF'
                    break;

                default:
                    buffer.append(c);
                    break;
                }
                // Characters are read in pairs of bytes; a last odd byte has no pair and is left
                // out.
                for(int l = 4; l + 1 < data.length; l += 2)
                    buffer.append((char)(data[l + j] << 8 & 0xff00 | data[l + k] & 0xff));

                text = buffer.toString();
                System.out.println("str is " + text);
                break;
            }
            // On empty text charAt throws. Like any exception here, it is only printed, and text
            // keeps whatever was assigned before the failure, possibly null.
            if('\uFEFF' == text.charAt(0))
                text = text.substring(1);
        }
        catch(Exception exception)
        {
            System.out.println("e is " + exception.toString());
        }
    }

    /**
     * Holds the encoding code from setInput, 10 or 20; it is 0 until setInput succeeds.
     */
    private int encoding;
    private InputStream input;
    public String text;
    /**
     * Holds the index in text of the next unread character, shared by all three read methods.
     */
    private int position;
}
