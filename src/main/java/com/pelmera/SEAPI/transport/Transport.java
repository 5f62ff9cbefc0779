package com.pelmera.SEAPI.transport;

import com.pelmera.SEAPI.exceptions.ErrorTSECommunicationError;
import com.pelmera.SEAPI.exceptions.GetInstanceException;
import com.pelmera.SEAPI.exceptions.SEException;

import java.io.IOException;
import java.util.Properties;

/**
 * The link to a TSE: send(...) hands one command to the device and returns its answer, or throws
 * the SEException subtype that the device reports.
 */
public abstract class Transport
{
  public enum Command
  {
    Start, FactoryReset, GetPinStates,
    GetUniqueId, GetFirmwareId, GetCertificationId, GetLifeCycleState,
    InitializePuk, UnblockUser, AuthenticateUser, LogOut, Initialize, UpdateTime, DeactivateTSE, ActivateTSE,
    RegisterClient, MapERStoKey, ListClients, GetERSMappings,
    GetMaxNumberOfClients, GetCurrentNumberOfClients, GetMaxNumberOfTransactions, GetCurrentNumberOfTransactions,
    GetOpenTransactions, GetSupportedTransactionUpdateVariants, GetTimeSyncVariant, GetTimeSyncInterval,
    GetWearIndicator, GetTotalLogMemory, GetAvailableLogMemory, GetSignatureCounter, GetNextSignatureCounter,
    GetMaxSignatureCounter, GetTransactionCounter, GetSignatureAlgorithm, GetCertificateExpirationDate,
    ExportSerialNumbers, ExportPublicKey, GetCertificate, ExportCertificates, ReadLogMessage, DeleteStoredData,
    StartTransaction, UpdateTransaction, FinishTransaction,
    GetExportSize, ExportData, ExportMoreData
  }

  /**
   * Makes the transport that the property "transport" names and opens it.
   */
  public static Transport getInstance(Properties props) throws SEException
  {
    String name = props.getProperty("transport");
    if (!"MscJni".equals(name))
      throw new GetInstanceException("unknown transport: " + name);
    Transport transport;
    try
    {
      transport = new MscJniTransport(props);
    }
    catch (IOException | NumberFormatException e)
    {
      throw new GetInstanceException("bad configuration: " + e.getMessage(), e);
    }
    try
    {
      transport.open();
    }
    catch (IOException e)
    {
      throw new ErrorTSECommunicationError(e.getMessage());
    }
    return transport;
  }

  public abstract void open() throws IOException;

  public abstract Object[] send(Command command, Object... args) throws SEException;

  /** The largest frame, in bytes, that one exchange carries. */
  public abstract int getIoSize();

  public abstract void close() throws IOException;
}
