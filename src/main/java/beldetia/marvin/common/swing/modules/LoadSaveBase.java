package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.Encoding;
import beldetia.marvin.util.text.EncodingUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JOptionPane;

public abstract class LoadSaveBase {

    protected MolPanel molPanel = null;

    /**
     * Writes a string to a text file using the system
     * line separator. Returns true if the operation succeeded.
     */
    protected boolean simpleWrite(File f, String content, boolean append) {
        return simpleWrite(f,content,append,System.getProperty("line.separator"));
    }

    /**
     * The UTF-8 byte order mark is written only on the first text write by this instance, and
     * not when appending to a file that has content. Later writes, including appends, skip it.
     */
    private boolean bom = true;

    /**
     * Writes a string to a text file. Returns true if the operation succeeded.
     */
    protected boolean simpleWrite(File f, String content, boolean append,
                                  String eol) {
        try {
            OutputStreamWriter writer =
                new OutputStreamWriter(new FileOutputStream(f.getPath(), append),
                                       Encoding.DEFAULT.name());
            int index = 0;
            if (content != null) { // otherwise just create empty file
                // add Byte Order Mark
                if (EncodingUtil.isUTF8() && bom && !(append && f.length() > 0)) {
                    writer.close();
                    writer = new OutputStreamWriter(new FileOutputStream(f.getPath(),
                                                                         append), "UTF-8");
                    // U+FEFF is encoded as the three bytes EF BB BF in UTF-8.
                    writer.write((char) 0xfeff);
                    bom = false;
                }
                // Every '\n' is replaced by eol, and the last line always gets eol. For example,
                // "a\nb" becomes a, eol, b, eol, while "a\n" becomes a, eol. An empty string
                // writes a single eol; null writes an empty file.
                do {
                    int eolindex = content.indexOf('\n', index);
                    if (eolindex == -1) {
                        eolindex = content.length();
                    }
                    writer.write(content.substring(index, eolindex));
                    writer.write(eol);
                    index = eolindex + 1;
                } 
                while (index < content.length());
            }
            writer.close();
            return true;
        } catch (IOException ex) {
            molPanel.getErrorDisplay().error("Cannot write file " + f.getPath(),
                                             ex);
            return false;
        }
    }

    /**
     * Writes a byte sequence to a binary file. Returns true if the
     * operation succeeded.
     */
    protected boolean simpleWrite(File f, byte[] content, boolean append) {
        try {
            OutputStream os = new FileOutputStream(f.getPath(), append);
            if (content != null){
                os.write(content);
            }
            os.close();
            return true;
        } catch (IOException ex) {
            molPanel.getErrorDisplay().error("Cannot write file " + f.getPath(),
                                             ex);
            return false;
        }
    }

    /**
     * Replaces the contents of an opened file between the specified positions.
     * The replacement string does not have to be of the same size as the
     * replaced section.
     * The RandomAccessFile is left in an inconsistent state if the operation aborts
     * with an exception.
     */
    protected void replaceFileContents(RandomAccessFile raf, long start,
                                       long end, byte[] data, boolean isBinary) throws IOException {
        // A text file rewritten from offset 0 in UTF-8 gets the 3-byte BOM in front. That makes
        // data 3 bytes longer, which counts toward the shrink or grow decision below.
        if (EncodingUtil.isUTF8() && start == 0 && !isBinary) {
            byte[] tempData = new byte[data.length + 3];
            tempData[0] = (byte) 0xef;
            tempData[1] = (byte) 0xbb;
            tempData[2] = (byte) 0xbf;
            System.arraycopy(data, 0, tempData, 3, data.length);
            data = tempData;
        }

        byte[] chunk = new byte[65536];
        long length = raf.length();
        raf.seek(start);
        // Shrink case. The tail [end, length) is copied down by delta, moving forward chunk by
        // chunk. Forward order works because the destination always lies below the source. For
        // example, start 10, end 30 and 5 bytes of data give delta 15, so byte 30 moves to 15.
        if (start + data.length <= end) {
            // data optionally shrinks, but will never grow
            raf.write(data);
            // delta is cast to int, so the size change must fit in an int.
            int delta = (int) (end - start - data.length);
            if (delta != 0) { // data shrunk
                for (long pos = end; pos < length; ) {
                    raf.seek(pos);
                    int chunkLength = raf.read(chunk);
                    raf.seek(pos - delta);
                    raf.write(chunk, 0, chunkLength);
                    pos += chunkLength;
                }
            }
            if (delta != 0) { // data shrunk
                // setLength is looked up reflectively; without it the tail is zero-filled
                length -= delta;
                try {
                    Method m = RandomAccessFile.class.getMethod("setLength",
                                                                new Class[] {long.class});
                    m.invoke(raf, new Object[] {new Long(length)});
                } catch (NoSuchMethodException ex) {
                    raf.seek(length);
                    byte[] tmp = new byte[delta];
                    raf.write(tmp);
                    JOptionPane.
                        showMessageDialog(molPanel,
                                          "Cannot truncate file in a Java 1.1 VM.\nEnd of file filled with zero bytes instead.\nPlease upgrade your JVM to 1.2 or later.",
                                          "Cannot truncate file in Java 1.1",
                                          JOptionPane.WARNING_MESSAGE);
                } catch (IllegalAccessException ex) {
                    throw new IOException("Cannot truncate file", ex);
                } catch (InvocationTargetException ex) {
                    throw new IOException("Cannot truncate file", ex.getCause());
                }
            }
        } else {
            // data grows
            int delta = (int) (start + data.length - end);
            int count;
            // For example, length 100000 and end 1000: one full chunk at 34464 is moved. The loop
            // then stops, and the remaining tail is 34464 - 1000 = 33464 bytes.
            long pos = length - chunk.length;
            byte[] deltabuf = new byte[delta];
            raf.seek(length);
            raf.write(deltabuf);
            for ( ; pos > end; pos -= chunk.length) {
                raf.seek(pos);
                int filled = 0;
                do {
                    count = raf.read(chunk, filled, chunk.length - filled);
                    if (count < 0) {
                        throw new IOException(
                            "read error in replaceFileContents");
                    }
                    filled += count;
                } while (filled != chunk.length);
                raf.seek(pos + delta);
                raf.write(chunk, 0, chunk.length);
            }
            pos += chunk.length;
            // At most one chunk long. If length - end is no more than 65536, the loop never runs
            // and this is simply length - end.
            int tailLength = (int) (pos - end);
            pos = end;
            raf.seek(pos);
            for (int filled = 0; filled < tailLength; filled += count) {
                count = raf.read(chunk, filled, tailLength - filled);
                if (count < 0) {
                    throw new IOException("read error in replaceFileContents");
                }
            }
            raf.seek(pos + delta);
            raf.write(chunk, 0, tailLength);
            // The new data is written last, into the gap that has just been opened.
            raf.seek(start);
            raf.write(data);
        }
    }
}
