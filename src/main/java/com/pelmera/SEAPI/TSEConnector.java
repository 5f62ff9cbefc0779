/*
 * Implements each TSE operation by sending the matching Transport.Command with the call's
 * arguments through one transport. Typed getters go through get, number and bytes, which take the
 * first answer element and cast it to the declared type. Operations without a result send the
 * command and drop the answer. Exports instead ask for the data in pieces sized to the transport
 * buffer and stream each piece out, and the array and file overloads funnel into that loop.
 */
package com.pelmera.SEAPI;

import com.pelmera.SEAPI.exceptions.SEException;
import com.pelmera.SEAPI.transport.Transport;
import com.pelmera.SEAPI.transport.Transport.Command;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A TSE reached through a Transport: each method sends one command and returns its answer.
 */
public class TSEConnector extends TSE
{
  /** Room in the transport's buffer for the frame around an exported piece. */
  private static final int PIECE_OVERHEAD = 256;

  /**
   * The one link to the device, already opened by Transport.getInstance; every method here, close
   * and reopen included, goes through it.
   */
  private final Transport transport;

  /**
   * Package-private, so outside this package a connector is only obtained through TSE.getInstance,
   * which sends Start first.
   */
  TSEConnector(Transport transport)
  {
    this.transport = transport;
  }

  public Transport getTransport()
  {
    return transport;
  }

  /**
   * The answer must hold at least one element; only element 0 is returned and any further ones are
   * dropped.
   */
  private Object get(Command command, Object... args) throws SEException
  {
    return transport.send(command, args)[0];
  }

  /**
   * The answer must be a Long. Because it is unboxed, a null answer throws NullPointerException
   * and another type throws ClassCastException.
   */
  private long number(Command command) throws SEException
  {
    return (Long) get(command);
  }

  private byte[] bytes(Command command) throws SEException
  {
    return (byte[]) get(command);
  }

  public byte[] getUniqueId() throws SEException { return bytes(Command.GetUniqueId); }
  public String getFirmwareId() throws SEException { return (String) get(Command.GetFirmwareId); }
  public String getCertificationId() throws SEException { return (String) get(Command.GetCertificationId); }
  /**
   * The string is matched by exact name: "active" gives LCS.active, while "Active" throws
   * IllegalArgumentException.
   */
  public LCS getLifeCycleState() throws SEException { return LCS.valueOf((String) get(Command.GetLifeCycleState)); }

  public boolean[] getPinStatus() throws SEException
  {
    byte[] states = bytes(Command.GetPinStates);
    boolean[] status = new boolean[states.length];
    // For example, bytes {0, 1, 5} give {false, true, true}, and an empty answer gives an empty
    // array.
    for (int i = 0; i < states.length; i++)
      status[i] = states[i] != 0;
    return status;
  }

  /**
   * Commands with no result call transport.send directly and ignore its answer; errors still
   * arrive as thrown SEException subtypes.
   */
  public void initializePuk(String userId, byte[] puk) throws SEException { transport.send(Command.InitializePuk, userId, puk); }
  public void unblockUser(String userId, byte[] puk, byte[] newPin) throws SEException { transport.send(Command.UnblockUser, userId, puk, newPin); }

  public AuthenticateUserResult authenticateUser(String userId, byte[] pin) throws SEException
  {
    // Like getLifeCycleState, this needs the device's string to name an AuthenticationResult
    // constant exactly.
    return new AuthenticateUserResult(AuthenticationResult.valueOf((String) get(Command.AuthenticateUser, userId, pin)));
  }

  public void logOut(String userId) throws SEException { transport.send(Command.LogOut, userId); }
  public void initialize() throws SEException { transport.send(Command.Initialize); }
  public void updateTime(long unixTime) throws SEException { transport.send(Command.UpdateTime, unixTime); }
  public void deactivateTSE() throws SEException { transport.send(Command.DeactivateTSE); }
  public void activateTSE() throws SEException { transport.send(Command.ActivateTSE); }
  public void registerClient(String clientId) throws SEException { transport.send(Command.RegisterClient, clientId); }
  public void mapERStoKey(String clientId, byte[] serialNumberKey) throws SEException { transport.send(Command.MapERStoKey, clientId, serialNumberKey); }
  public byte[] listClients() throws SEException { return bytes(Command.ListClients); }
  public byte[] getERSMappings() throws SEException { return bytes(Command.GetERSMappings); }
  public long getMaxNumberOfClients() throws SEException { return number(Command.GetMaxNumberOfClients); }
  public long getCurrentNumberOfClients() throws SEException { return number(Command.GetCurrentNumberOfClients); }
  public long getMaxNumberOfTransactions() throws SEException { return number(Command.GetMaxNumberOfTransactions); }
  public long getCurrentNumberOfTransactions() throws SEException { return number(Command.GetCurrentNumberOfTransactions); }
  /**
   * The answer must already be a primitive long array; it is not converted element by element.
   */
  public long[] getOpenTransactions() throws SEException { return (long[]) get(Command.GetOpenTransactions); }

  public UpdateVariants getSupportedTransactionUpdateVariants() throws SEException
  {
    return UpdateVariants.valueOf((String) get(Command.GetSupportedTransactionUpdateVariants));
  }

  public SyncVariants getTimeSyncVariant() throws SEException { return SyncVariants.valueOf((String) get(Command.GetTimeSyncVariant)); }
  public long getTimeSyncInterval() throws SEException { return number(Command.GetTimeSyncInterval); }
  public long getWearIndicator() throws SEException { return number(Command.GetWearIndicator); }
  public long getTotalLogMemory() throws SEException { return number(Command.GetTotalLogMemory); }
  public long getAvailableLogMemory() throws SEException { return number(Command.GetAvailableLogMemory); }
  public long getSignatureCounter() throws SEException { return number(Command.GetSignatureCounter); }
  public long getNextSignatureCounter() throws SEException { return number(Command.GetNextSignatureCounter); }
  public long getMaxSignatureCounter() throws SEException { return number(Command.GetMaxSignatureCounter); }
  public long getTransactionCounter() throws SEException { return number(Command.GetTransactionCounter); }
  public byte[] getSignatureAlgorithm() throws SEException { return bytes(Command.GetSignatureAlgorithm); }
  public byte[] getCertificateExpirationDate() throws SEException { return bytes(Command.GetCertificateExpirationDate); }
  public byte[] exportSerialNumbers() throws SEException { return bytes(Command.ExportSerialNumbers); }
  public byte[] exportPublicKey() throws SEException { return bytes(Command.ExportPublicKey); }
  public byte[] getCertificate() throws SEException { return bytes(Command.GetCertificate); }
  public byte[] exportCertificates() throws SEException { return bytes(Command.ExportCertificates); }
  public byte[] readLogMessage() throws SEException { return bytes(Command.ReadLogMessage); }
  public void deleteStoredData() throws SEException { transport.send(Command.DeleteStoredData); }

  public StartTransactionResult startTransaction(String clientId, byte[] processData, String processType,
      byte[] additionalData) throws SEException
  {
    // The Long answer is unboxed into StartTransactionResult's long field.
    return new StartTransactionResult((Long) get(Command.StartTransaction, clientId, processData, processType, additionalData));
  }

  public void updateTransaction(String clientId, long transactionNumber, byte[] processData, String processType)
      throws SEException
  {
    // The varargs call boxes the primitive transactionNumber to Long before it is sent.
    transport.send(Command.UpdateTransaction, clientId, transactionNumber, processData, processType);
  }

  public void finishTransaction(String clientId, long transactionNumber, byte[] processData, String processType,
      byte[] additionalData) throws SEException
  {
    transport.send(Command.FinishTransaction, clientId, transactionNumber, processData, processType, additionalData);
  }

  public long getExportSize(String clientId, Long transactionNumber, Long startTransactionNumber,
      Long endTransactionNumber, Long startDate, Long endDate) throws SEException
  {
    // Both getExportSize overloads send GetExportSize. Only the argument count tells them apart,
    // six here and two below, and null filters are sent as nulls.
    return (Long) get(Command.GetExportSize, clientId, transactionNumber, startTransactionNumber,
        endTransactionNumber, startDate, endDate);
  }

  public long getExportSize(Long previousSignatureCounter, Long maxNumberOfRecords) throws SEException
  {
    return (Long) get(Command.GetExportSize, previousSignatureCounter, maxNumberOfRecords);
  }

  public byte[] exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
      Long endTransactionNumber, Long startDate, Long endDate, Long maxNumberOfRecords)
      throws SEException, IOException
  {
    // Collects every piece in memory, so the whole export must fit in the heap.
    ByteArrayOutputStream tar = new ByteArrayOutputStream();
    exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate,
        maxNumberOfRecords, tar);
    return tar.toByteArray();
  }

  public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
      Long endTransactionNumber, Long startDate, Long endDate, Long maxNumberOfRecords, String fileName)
      throws SEException, IOException
  {
    // The file is created or truncated first. try-with-resources closes it even when the export
    // fails, which leaves the pieces already written in it.
    try (OutputStream file = new FileOutputStream(fileName))
    {
      exportData(clientId, transactionNumber, startTransactionNumber, endTransactionNumber, startDate, endDate,
          maxNumberOfRecords, file);
    }
  }

  public void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
      Long endTransactionNumber, Long startDate, Long endDate, Long maxNumberOfRecords, OutputStream stream)
      throws SEException, IOException
  {
    export(stream, Command.ExportData, clientId, transactionNumber, startTransactionNumber, endTransactionNumber,
        startDate, endDate, maxNumberOfRecords);
  }

  public void exportMoreData(Long previousSignatureCounter, Long maxNumberOfRecords, OutputStream stream)
      throws SEException, IOException
  {
    export(stream, Command.ExportMoreData, previousSignatureCounter, maxNumberOfRecords);
  }

  /**
   * Fetches the TAR data in pieces that fit the transport's buffer, each written with
   * write(byte[]); a piece shorter than asked for is the last one.
   */
  private void export(OutputStream stream, Command command, Object... filter) throws SEException, IOException
  {
    // The piece length asked for is the frame size less room for framing; with an ioSize of 8192
    // it is 8192 - 256 = 7936 bytes.
    int size = transport.getIoSize() - PIECE_OVERHEAD;
    // The filter arguments are copied and two slots are appended, offset and piece length, both
    // sent as Long. The caller's array is left untouched.
    Object[] args = Arrays.copyOf(filter, filter.length + 2);
    args[filter.length + 1] = (long) size;
    byte[] piece;
    long offset = 0;
    do
    {
      // Only the offset slot changes between requests; it counts the bytes already written, so
      // each request starts where the last piece ended.
      args[filter.length] = offset;
      piece = (byte[]) get(command, args);
      stream.write(piece);
      // With size 7936 and 20000 bytes, pieces of 7936, 7936 and 4128 arrive, and the short third
      // one ends the loop. An export of exactly 15872 bytes needs a third request that returns
      // zero bytes.
      offset += piece.length;
    }
    while (piece.length == size);
  }

  public void close() throws SEException, IOException
  {
    transport.close();
  }

  public void reopen() throws SEException, IOException
  {
    // If close throws, open is skipped and the transport stays closed.
    transport.close();
    transport.open();
  }
}
