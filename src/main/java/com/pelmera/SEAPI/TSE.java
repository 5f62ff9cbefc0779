/*
 * Defines the device-independent API to a TSE and creates working instances of it. getInstance
 * loads a properties configuration and gets an opened Transport from Transport.getInstance. It
 * wraps that transport in a TSEConnector and sends Start before handing the object out. The
 * abstract operations are implemented by TSEConnector over that one transport, so a returned TSE
 * keeps an open transport until close is called.
 */
package com.pelmera.SEAPI;

import com.pelmera.SEAPI.exceptions.ErrorSE;
import com.pelmera.SEAPI.exceptions.ErrorSECommunicationFailed;
import com.pelmera.SEAPI.exceptions.GetInstanceException;
import com.pelmera.SEAPI.exceptions.SEException;
import com.pelmera.SEAPI.transport.Transport;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A TSE, the fiscal security device; getInstance connects to one as its configuration says.
 */
public abstract class TSE
{
  /**
   * TSEConnector builds this enum and the three below with valueOf on the string the device sends.
   * Each constant's spelling must therefore match the device's exactly, and an unknown name throws
   * IllegalArgumentException.
   */
  public enum LCS { notInitialized, noTime, active, deactivated }

  public enum AuthenticationResult { ok, failed, pinIsBlocked }

  public enum UpdateVariants { signed, unsigned, signedAndUnsigned }

  public enum SyncVariants { noInput, utcTime, generalizedTime, unixTime }

  /**
   * A failed or blocked PIN comes back here as a value, not as an exception, when the device
   * answers with that name, so callers must check authenticationResult.
   */
  public static class AuthenticateUserResult
  {
    public final AuthenticationResult authenticationResult;

    public AuthenticateUserResult(AuthenticationResult authenticationResult)
    {
      this.authenticationResult = authenticationResult;
    }
  }

  /**
   * Holds the number the device gave the new transaction; updateTransaction and finishTransaction
   * take it back as transactionNumber.
   */
  public static class StartTransactionResult
  {
    public final long transactionNumber;

    public StartTransactionResult(long transactionNumber)
    {
      this.transactionNumber = transactionNumber;
    }
  }

  /**
   * Reads the configuration from the properties file at path, see getInstance(Properties).
   */
  public static TSE getInstance(String path) throws SEException
  {
    // FileReader decodes with the platform default charset, so non-ASCII values depend on the
    // running JVM.
    Properties props = new Properties();
    try (FileReader reader = new FileReader(path))
    {
      props.load(reader);
    }
    catch (IOException e)
    {
      // A missing or unreadable file, FileNotFoundException included, becomes GetInstanceException
      // with the IOException kept as its cause.
      throw new GetInstanceException("cannot read " + path, e);
    }
    return getInstance(props);
  }

  /**
   * Opens the transport that props name and starts the TSE. ErrorSE carries a TSE that can still
   * export the stored data; any other error at Start closes the transport.
   */
  public static TSE getInstance(Properties props) throws SEException
  {
    // Transport.getInstance has already opened the transport. From here on, each path either
    // closes it or passes it on inside the TSE.
    Transport transport = Transport.getInstance(props);
    TSEConnector tse = new TSEConnector(transport);
    try
    {
      // The answer to Start is ignored and only the exception kind decides the outcome. The catch
      // for SEException must stay after the two narrower ones, or the compiler rejects them.
      transport.send(Transport.Command.Start);
    }
    catch (ErrorSECommunicationFailed e)
    {
      // already running
    }
    catch (ErrorSE e)
    {
      // Only the message of the device's ErrorSE is kept. The new exception carries the connector,
      // whose transport stays open so the caller can export through getTseForExport.
      throw new ErrorSE(e.getMessage(), tse);
    }
    catch (SEException e)
    {
      // no TSE is handed out, so its transport is closed here
      try
      {
        transport.close();
      }
      catch (IOException closing)
      {
        // Attached as suppressed so that the Start error, not the close error, is the one thrown.
        e.addSuppressed(closing);
      }
      throw e;
    }
    // Reached after a normal Start or after ErrorSECommunicationFailed; either way the open
    // transport now belongs to the caller.
    return tse;
  }

  /**
   * A fixed string that is not asked of the device, so it needs no working connection.
   */
  public String getImplementationVersionString()
  {
    return "SE API 1.0";
  }

  public abstract byte[] getUniqueId() throws SEException;
  public abstract String getFirmwareId() throws SEException;
  public abstract String getCertificationId() throws SEException;
  public abstract LCS getLifeCycleState() throws SEException;
  /**
   * TSEConnector returns one flag per byte the device sends, true for any nonzero byte.
   */
  public abstract boolean[] getPinStatus() throws SEException;
  public abstract void initializePuk(String userId, byte[] puk) throws SEException;
  public abstract void unblockUser(String userId, byte[] puk, byte[] newPin) throws SEException;
  public abstract AuthenticateUserResult authenticateUser(String userId, byte[] pin) throws SEException;
  public abstract void logOut(String userId) throws SEException;
  public abstract void initialize() throws SEException;
  public abstract void updateTime(long unixTime) throws SEException;
  public abstract void deactivateTSE() throws SEException;
  public abstract void activateTSE() throws SEException;
  public abstract void registerClient(String clientId) throws SEException;
  public abstract void mapERStoKey(String clientId, byte[] serialNumberKey) throws SEException;
  public abstract byte[] listClients() throws SEException;
  public abstract byte[] getERSMappings() throws SEException;
  public abstract long getMaxNumberOfClients() throws SEException;
  public abstract long getCurrentNumberOfClients() throws SEException;
  public abstract long getMaxNumberOfTransactions() throws SEException;
  public abstract long getCurrentNumberOfTransactions() throws SEException;
  public abstract long[] getOpenTransactions() throws SEException;
  public abstract UpdateVariants getSupportedTransactionUpdateVariants() throws SEException;
  public abstract SyncVariants getTimeSyncVariant() throws SEException;
  public abstract long getTimeSyncInterval() throws SEException;
  public abstract long getWearIndicator() throws SEException;
  public abstract long getTotalLogMemory() throws SEException;
  public abstract long getAvailableLogMemory() throws SEException;
  public abstract long getSignatureCounter() throws SEException;
  public abstract long getNextSignatureCounter() throws SEException;
  public abstract long getMaxSignatureCounter() throws SEException;
  public abstract long getTransactionCounter() throws SEException;
  public abstract byte[] getSignatureAlgorithm() throws SEException;
  public abstract byte[] getCertificateExpirationDate() throws SEException;
  public abstract byte[] exportSerialNumbers() throws SEException;
  public abstract byte[] exportPublicKey() throws SEException;
  public abstract byte[] getCertificate() throws SEException;
  public abstract byte[] exportCertificates() throws SEException;
  public abstract byte[] readLogMessage() throws SEException;
  public abstract void deleteStoredData() throws SEException;

  public abstract StartTransactionResult startTransaction(String clientId, byte[] processData,
      String processType, byte[] additionalData) throws SEException;
  public abstract void updateTransaction(String clientId, long transactionNumber, byte[] processData,
      String processType) throws SEException;
  public abstract void finishTransaction(String clientId, long transactionNumber, byte[] processData,
      String processType, byte[] additionalData) throws SEException;

  /**
   * Boxed Long filters let a caller pass null for an unused one; TSEConnector forwards them as
   * they are.
   */
  public abstract long getExportSize(String clientId, Long transactionNumber, Long startTransactionNumber,
      Long endTransactionNumber, Long startDate, Long endDate) throws SEException;
  public abstract long getExportSize(Long previousSignatureCounter, Long maxNumberOfRecords) throws SEException;
  /**
   * Three ways to receive the same export: an array in memory, a named file, or a caller's stream.
   * In TSEConnector the first two delegate to the stream form, which fetches the data in pieces.
   */
  public abstract byte[] exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
      Long endTransactionNumber, Long startDate, Long endDate, Long maxNumberOfRecords)
      throws SEException, IOException;
  public abstract void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
      Long endTransactionNumber, Long startDate, Long endDate, Long maxNumberOfRecords, String fileName)
      throws SEException, IOException;
  public abstract void exportData(String clientId, Long transactionNumber, Long startTransactionNumber,
      Long endTransactionNumber, Long startDate, Long endDate, Long maxNumberOfRecords, OutputStream stream)
      throws SEException, IOException;
  public abstract void exportMoreData(Long previousSignatureCounter, Long maxNumberOfRecords,
      OutputStream stream) throws SEException, IOException;

  public abstract void close() throws SEException, IOException;
  /**
   * Closes and then opens the same transport, so this TSE object stays the one to use afterwards.
   */
  public abstract void reopen() throws SEException, IOException;
}
