package com.pelmera.SEAPI.transport;

import com.pelmera.SEAPI.exceptions.ErrorTSECommunicationError;
import com.pelmera.SEAPI.exceptions.SEException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * A TSE on mass storage, reached through the file TSE-IO.bin in the directory of the property
 * "path". A request is the command's name and its arguments, an answer the array of results or
 * the name of the SEException subtype that the device reports, both in Java serialization, each
 * in a frame of a 2-byte length and the data.
 */
public abstract class MSCTransport extends Transport
{
  /** Milliseconds between two looks for the answer. */
  protected static final int IO_DELAY = 2;

  protected final File io;
  /** Milliseconds to wait for an answer, from the property "timeout" in seconds. */
  protected final int timeout;
  protected final int ioSize;

  protected MSCTransport(Properties props) throws IOException
  {
    String path = props.getProperty("path");
    if (path == null)
      throw new IOException("path not set");
    io = new File(path, "TSE-IO.bin");
    timeout = Integer.parseInt(props.getProperty("timeout")) * 1000;
    ioSize = Integer.parseInt(props.getProperty("ioSize", "8192"));
  }

  protected abstract void write(ByteBuffer bb) throws IOException;

  protected abstract short receive(ByteBuffer bb, int byteCount, int timeout) throws IOException;

  protected abstract void send(byte[] data) throws IOException;

  @Override
  public int getIoSize()
  {
    return ioSize;
  }

  @Override
  public Object[] send(Command command, Object... args) throws SEException
  {
    Object answer;
    try
    {
      ByteArrayOutputStream frame = new ByteArrayOutputStream();
      frame.write(new byte[2]);
      try (ObjectOutputStream request = new ObjectOutputStream(frame))
      {
        request.writeObject(command.name());
        request.writeObject(args);
      }
      byte[] data = frame.toByteArray();
      ByteBuffer.wrap(data).putShort((short) (data.length - 2));
      send(data);

      ByteBuffer bb = ByteBuffer.allocate(ioSize);
      short length = receive(bb, ioSize, timeout);
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bb.array(), bb.position(), length)))
      {
        answer = in.readObject();
      }
    }
    catch (IOException | ClassNotFoundException e)
    {
      throw new ErrorTSECommunicationError(e.getMessage());
    }
    if (answer instanceof String)
    {
      SEException error;
      try
      {
        error = (SEException) Class.forName(SEException.class.getPackage().getName() + "." + answer)
            .getConstructor(String.class).newInstance(answer);
      }
      catch (ReflectiveOperationException | ClassCastException e)
      {
        throw new ErrorTSECommunicationError("unknown error " + answer);
      }
      throw error;
    }
    return (Object[]) answer;
  }

  @Override
  public void close() throws IOException
  {
    // nothing held here: the subclass closes the device
  }
}
