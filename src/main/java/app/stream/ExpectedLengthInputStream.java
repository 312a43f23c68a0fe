package app.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} that throws {@link IOException} if it reads fewer bytes than expected.
 */
public final class ExpectedLengthInputStream extends FilterInputStream {

  private final long expectedLength;
  private int bytesRead;

  ExpectedLengthInputStream(InputStream in, long length) {
      super(in);
      expectedLength = length;
  }

  /**
   * Obtain an {@link InputStream} that throws an {@link IOException} if it reads fewer bytes than
   * the length specified.
   *
   * @param in Wraps the given InputStream.
   * @param length bytes indicating the expected length of the stream in bytes.
   */
  public static InputStream wrap(InputStream in, long length) {
    return new ExpectedLengthInputStream(in, length);
  }

  @Override
  public synchronized int available() throws IOException {
    // Reports at least the bytes still expected. For example, with 100 expected, 40 read and 10
    // available from the wrapped stream, this returns 60.
    return (int) Math.max(expectedLength - bytesRead, in.available());
  }

  @Override
  public synchronized int read() throws IOException {
    int read = super.read();
    // A single-byte read counts as one byte, not as the value of the byte.
    countBytes(read >= 0 ? 1 : -1);
    return read;
  }

  /**
   * A non-negative count is added to bytesRead. End of stream (-1) before expectedLength is
   * reached throws; end of stream after it just returns -1.
   */
  private int countBytes(int read) throws IOException {
    if (read >= 0) {
      bytesRead += read;
    } else if (expectedLength - bytesRead > 0) {
      throw new IOException("Failed to read all expected data"
          + ", expected: " + expectedLength
          + ", but read: " + bytesRead);
    }

    return read;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
      // FilterInputStream would pass this call straight to the wrapped stream, which would skip
      // counting. Routing it through the overload below keeps every read counted.
      return read(buffer, 0 /*byteOffset*/, buffer.length /*byteCount*/);
  }

  @Override
  public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
    return countBytes(super.read(buffer, byteOffset, byteCount));
  }
}
