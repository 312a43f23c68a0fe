/*
 * Reads bytes and shorts from a stream opened by an InputStreamProvider, through a fixed buffer (1
 * MiB by default), while tracking the absolute position. A forward seek advances by refilling the
 * buffer. A backward seek only moves the offset when the target is still buffered; otherwise the
 * stream is reset or reopened and read forward again. Byte order affects readShort only.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

import app.core.AppLogger;

public class StreamReader {
    private static String TAG = "";

    public StreamReader(InputStreamProvider dataSource) {
        this(dataSource, 1024 * 1024);
    }

    public StreamReader(InputStreamProvider dataSource, int bufferSize) {
        buffer = new byte[bufferSize];
        this.dataSource = dataSource;

        // On a new reader, position, offset and length are all 0, so rewind takes the else branch:
        // it opens the stream and fills the first buffer.
        rewind();
    }

    private ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    private InputStreamProvider dataSource;
    private InputStream inputStream = null;

    private byte[] buffer;
    private int position;
    private int bufferOffset;
    private int bufferLength;

    public int getPosition() {
        return position;
    }

    public void rewind() {
        // position == bufferOffset only while the buffer holds the start of the stream. After
        // reading 10 bytes of the first fill, position and offset are both 10, so rewinding needs
        // no I/O.
        if (position == bufferOffset && position < bufferLength) {
            // The buffer holds the start of the stream: can seek on the internal buffer
            position = 0;
            bufferOffset = 0;

        } else {
            if (inputStream == null) {
                inputStream = dataSource.openStream();

            } else {
                try {
                    // reset only works if the stream supports it. On failure the stream is closed
                    // and a new one is opened from the provider.
                    inputStream.reset();
                } catch (IOException e) {
                    FileCache.closeQuietly(inputStream);
                    inputStream = dataSource.openStream();
                }
            }

            position = 0;
            bufferOffset = 0;
            bufferLength = 0;

            fillBuffer();
        }
    }

    public StreamReader seek(int newPosition) {
        if (newPosition < position) {
            // Can seek on the internal buffer
            int delta = position - newPosition;
            // The target is still buffered when the distance back is no larger than the offset. At
            // position 5000 with offset 200, seeking to 4900 gives delta 100, so the offset
            // becomes 100.
            if (delta <= bufferOffset) {
                bufferOffset -= delta;
                position = newPosition;
                return this;

            } else {
                // Need to reset. Seek forward in input stream
                rewind();
            }
        }

        // Seek on the stream
        int remainingBuffer = bufferLength - bufferOffset;

        // Skips whole buffers until the target falls inside the current one. With a 1024-byte
        // buffer, offset 1000 and seek 3000: position goes to 1024 and then 2048, and the offset
        // ends at 952.
        while (position + remainingBuffer <= newPosition) {
            position += remainingBuffer;

            // At end of stream the position is left at the end of the data read, not at the
            // requested target.
            if (!fillBuffer()) {
                // Can not seek further
                return this;
            }

            remainingBuffer = bufferLength;
        }

        bufferOffset += (newPosition - position);
        position = newPosition;

        return this;
    }

    private boolean fillBuffer() {
        bufferLength = 0;

        try {
            // read may return fewer bytes than the buffer holds, or -1 at the end; any result of
            // zero or less makes fillBuffer return false.
            bufferLength = inputStream.read(buffer);

        } catch (IOException ex) {
            AppLogger.logError(TAG, "Failure reading from stream.", ex);
        }

        bufferOffset = 0;

        return bufferLength > 0;
    }

    public void close() {
        FileCache.closeQuietly(inputStream);
        inputStream = null;
    }

    public void setByteOrder(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    public StreamReader readBytes(byte[] outBytes) {
        return readBytes(outBytes, 0, outBytes.length);
    }

    public StreamReader readBytes(byte[] outBytes, int offset, int length) {

        for (int i = 0; i < length; i++) {
            outBytes[offset + i] = readByte();
        }

        return this;
    }

    public byte readByte() {
        if (bufferOffset >= bufferLength) {
            throw new IndexOutOfBoundsException("Read past the end of the stream at " + position);
        }
        byte r = buffer[bufferOffset++];
        position += 1;

        // Refilling as soon as the buffer is used up keeps bufferOffset < bufferLength while data
        // remains, which is the check readByte relies on.
        if (bufferOffset == bufferLength) {
            fillBuffer();
        }

        return r;
    }

    public short readShort() {
        short b0 = readByte();
        short b1 = readByte();

        if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            // Shift 1 first
            short t = b0;
            b0 = b1;
            b1 = t;
        }

        // Masking with 0xFF undoes the sign extension from byte to short. Bytes 0x12 and 0x34 give
        // 0x1234 in big-endian order and 0x3412 in little-endian order.
        return (short) ((b0 & 0xFF) << 8 | (b1 & 0xFF));
    }
}
