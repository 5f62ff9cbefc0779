/*
 * Stand-in for the TSE device, not the device itself: it serves the file TSE-IO.bin in one
 * directory by the exchange that native-lib uses (byte 0 the state, 0 idle, 1 request, 2 answer;
 * from byte 1 a 2-byte length and the data), reads each request as the command's name and its
 * arguments in Java serialization and writes back the array of results or the name of the error,
 * as MSCTransport expects. The device's state is kept in memory. It signs its log messages with a
 * key of its own and exports them as TAR archives.
 *
 * Run: java -cp ... tsedevice.TseDevice DIR [--failed]   (--failed: its secure element has failed)
 */
package tsedevice;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TseDevice implements Runnable
{
  private static final String FIRMWARE_ID = Hex.toHexString("STAND-IN 1.0".getBytes());
  private static final ASN1ObjectIdentifier ECDSA_SHA256 = new ASN1ObjectIdentifier("1.2.840.10045.4.3.2");
  private static final ASN1ObjectIdentifier TRANSACTION_LOG = new ASN1ObjectIdentifier("0.4.0.127.0.7.3.7.1.1");
  private static final ASN1ObjectIdentifier SYSTEM_LOG = new ASN1ObjectIdentifier("0.4.0.127.0.7.3.7.1.3");
  private static final long TOTAL_LOG_MEMORY = 8 << 20;

  /** An error that the device answers, by the name of its SEException subtype. */
  private static class Refusal extends Exception
  {
    Refusal(String name)
    {
      super(name);
    }
  }

  private static class User
  {
    byte[] puk, pin;
    int retries = 3;
    boolean loggedIn;
  }

  private static class LogMessage
  {
    long counter, time, transaction;
    String client;
    byte[] der;
    boolean exported;
  }

  private final File io;
  private final boolean seFailed;
  private volatile boolean stopped;
  private Thread thread;

  private final KeyPair key;
  private final byte[] serial, certificate;
  private final Date expiry = new Date(System.currentTimeMillis() + 5L * 365 * 24 * 3600 * 1000);

  private boolean running;
  private int resetStep;
  private String lcs;
  private Map<String, User> users;
  private Long timeOffset;
  private Map<String, byte[]> clients;
  private Map<Long, String> openTransactions;
  private long signatureCounter, transactionCounter;
  private List<LogMessage> log;
  private byte[] lastLog;

  public TseDevice(File dir, boolean seFailed) throws Exception
  {
    io = new File(dir, "TSE-IO.bin");
    this.seFailed = seFailed;
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    key = generator.generateKeyPair();
    serial = MessageDigest.getInstance("SHA-256").digest(key.getPublic().getEncoded());
    X500Name name = new X500Name("CN=TSE stand-in");
    // The certificate here is self-signed, with issuer equal to subject, whereas a real TSE's
    // certificate is issued by a certification authority and chains up to it.
    certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), expiry, name, key.getPublic())
        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate())).getEncoded();
    factoryReset();
  }

  private void factoryReset()
  {
    running = false;
    resetStep = 0;
    lcs = "notInitialized";
    users = Map.of("Admin", new User(), "TimeAdmin", new User());
    timeOffset = null;
    clients = new LinkedHashMap<>();
    openTransactions = new TreeMap<>();
    signatureCounter = transactionCounter = 0;
    log = new ArrayList<>();
    lastLog = null;
  }

  /** Starts the device on a thread of its own. */
  public static TseDevice start(File dir, boolean seFailed) throws Exception
  {
    TseDevice device = new TseDevice(dir, seFailed);
    device.thread = new Thread(device, "TSE stand-in");
    device.thread.setDaemon(true);
    device.thread.start();
    return device;
  }

  /** Stops the device that start() started, once its last answer is written. */
  public void stop() throws InterruptedException
  {
    stopped = true;
    thread.join();
  }

  public static void main(String[] args) throws Exception
  {
    File dir = new File(args[0]);
    makeIo(dir);
    TseDevice device = new TseDevice(dir, args.length > 1 && args[1].equals("--failed"));
    System.out.println("TSE stand-in serving " + device.io.getAbsolutePath());
    device.run();
  }

  /** Makes dir/TSE-IO.bin 8 KB long and idle. */
  public static void makeIo(File dir) throws IOException
  {
    dir.mkdirs();
    try (RandomAccessFile file = new RandomAccessFile(new File(dir, "TSE-IO.bin"), "rw"))
    {
      file.setLength(8192);
      file.write(0);
    }
  }

  /** Answers each request on TSE-IO.bin until stopped; the file may appear only later. */
  public void run()
  {
    while (!stopped)
    {
      if (io.isFile())
        try (RandomAccessFile file = new RandomAccessFile(io, "rw"))
        {
          if (file.length() > 3 && file.readByte() == 1)
          {
            byte[] request = new byte[file.readUnsignedShort()];
            file.readFully(request);
            byte[] answer = answer(request);
            file.seek(1);
            file.writeShort(answer.length);
            file.write(answer);
            file.seek(0);
            file.write(2);
          }
        }
        catch (IOException e)
        {
          // the host is rewriting the file: look again
        }
      try
      {
        Thread.sleep(1);
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }

  private byte[] answer(byte[] request) throws IOException
  {
    Object answer;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(request)))
    {
      answer = execute((String) in.readObject(), (Object[]) in.readObject());
    }
    catch (Refusal e)
    {
      answer = e.getMessage();
    }
    catch (Exception e)
    {
      answer = "ErrorTSECommandDataInvalid";
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ObjectOutputStream objects = new ObjectOutputStream(out))
    {
      objects.writeObject(answer);
    }
    return out.toByteArray();
  }

  private Object[] execute(String command, Object[] a) throws Exception
  {
    if (seFailed && !command.startsWith("Export") && !command.equals("GetExportSize"))
      throw new Refusal("ErrorSE");
    switch (command)
    {
      case "Start":
        if (running)
          throw new Refusal("ErrorSECommunicationFailed");
        running = true;
        return result(FIRMWARE_ID);
      case "FactoryReset":
        // a selector, then two empty commands
        if (((byte[]) a[0]).length > 0)
          resetStep = 1;
        else if (resetStep == 0)
          throw new Refusal("ErrorTSECommandDataInvalid");
        else if (++resetStep == 3)
          factoryReset();
        return result();
      case "GetPinStates":
      {
        User admin = users.get("Admin"), time = users.get("TimeAdmin");
        return result(new byte[] {delivery(admin.pin), delivery(admin.puk), delivery(time.pin), delivery(time.puk)});
      }
      case "GetUniqueId": return result(serial);
      case "GetFirmwareId": return result(FIRMWARE_ID);
      // This stub answers with a fixed text, whereas a certified TSE reports the identifier of its
      // certification.
      case "GetCertificationId": return result("none (stand-in)");
      case "GetLifeCycleState": return result(lcs);
      case "InitializePuk":
        user(a[0]).puk = (byte[]) a[1];
        return result();
      case "UnblockUser":
      {
        User user = user(a[0]);
        if (user.puk == null || !Arrays.equals(user.puk, (byte[]) a[1]))
          throw new Refusal("ErrorUserNotAuthorized");
        user.pin = (byte[]) a[2];
        user.retries = 3;
        return result();
      }
      case "AuthenticateUser":
      {
        User user = user(a[0]);
        if (user.retries == 0)
          return result("pinIsBlocked");
        if (user.pin != null && Arrays.equals(user.pin, (byte[]) a[1]))
        {
          user.retries = 3;
          user.loggedIn = true;
          return result("ok");
        }
        user.loggedIn = false;
        return result(--user.retries == 0 ? "pinIsBlocked" : "failed");
      }
      case "LogOut":
      {
        User user = user(a[0]);
        if (!user.loggedIn)
          throw new Refusal("ErrorUserNotAuthenticated");
        user.loggedIn = false;
        return result();
      }
      case "Initialize":
        admin();
        if (!lcs.equals("notInitialized"))
          throw new Refusal("ErrorTSECommandDataInvalid");
        lcs = "noTime";
        sign(SYSTEM_LOG, "initialize", null, 0, new byte[0]);
        return result();
      case "UpdateTime":
        if (!users.get("TimeAdmin").loggedIn && !users.get("Admin").loggedIn)
          throw new Refusal("ErrorUserNotAuthenticated");
        if (lcs.equals("notInitialized"))
          throw new Refusal("ErrorUpdateTimeFailed");
        timeOffset = (Long) a[0] - System.currentTimeMillis() / 1000;
        if (lcs.equals("noTime"))
          lcs = "active";
        sign(SYSTEM_LOG, "updateTime", null, 0, BigInteger.valueOf((Long) a[0]).toByteArray());
        return result();
      case "DeactivateTSE":
        admin();
        lcs = "deactivated";
        return result();
      case "ActivateTSE":
        admin();
        lcs = timeOffset == null ? "noTime" : "active";
        return result();
      case "RegisterClient":
        admin();
        if (timeOffset == null)
          throw new Refusal("ErrorTimeNotSet");
        if (clients.size() >= 128)
          throw new Refusal("ErrorTSECommandDataInvalid");
        clients.put((String) a[0], serial);
        return result();
      case "MapERStoKey":
        admin();
        if (!Arrays.equals(serial, (byte[]) a[1]))
          throw new Refusal("ErrorTSECommandDataInvalid");
        clients.put((String) a[0], serial);
        return result();
      case "ListClients":
        return result(der(clients.keySet().stream().map(DERUTF8String::new).toArray(ASN1Encodable[]::new)));
      case "GetERSMappings":
        return result(der(clients.entrySet().stream().map(e -> new DERSequence(new ASN1Encodable[] {
            new DERUTF8String(e.getKey()), new DEROctetString(e.getValue())})).toArray(ASN1Encodable[]::new)));
      case "GetMaxNumberOfClients": return result(128L);
      case "GetCurrentNumberOfClients": return result((long) clients.size());
      case "GetMaxNumberOfTransactions": return result(512L);
      case "GetCurrentNumberOfTransactions": return result((long) openTransactions.size());
      case "GetOpenTransactions":
        return result(openTransactions.keySet().stream().mapToLong(Long::longValue).toArray());
      case "GetSupportedTransactionUpdateVariants": return result("signed");
      case "GetTimeSyncVariant": return result("unixTime");
      case "GetTimeSyncInterval": return result(1800L);
      // This stub always answers 0, however many messages the log holds, whereas a real TSE
      // reports how far its storage has worn.
      case "GetWearIndicator": return result(0L);
      case "GetTotalLogMemory": return result(TOTAL_LOG_MEMORY);
      case "GetAvailableLogMemory":
        return result(TOTAL_LOG_MEMORY - log.stream().mapToLong(m -> m.der.length).sum());
      case "GetSignatureCounter": return result(signatureCounter);
      case "GetNextSignatureCounter": return result(signatureCounter + 1);
      case "GetMaxSignatureCounter": return result(0xFFFFFFFFL);
      case "GetTransactionCounter": return result(transactionCounter);
      case "GetSignatureAlgorithm": return result(der(ECDSA_SHA256));
      case "GetCertificateExpirationDate": return result(new ASN1GeneralizedTime(expiry).getEncoded());
      case "ExportSerialNumbers":
        return result(der(new DERSequence(new ASN1Encodable[] {new DEROctetString(serial),
            ASN1Boolean.TRUE})));
      case "ExportPublicKey": return result(key.getPublic().getEncoded());
      case "GetCertificate": return result(certificate);
      case "ExportCertificates":
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out))
        {
          // Only the device's own certificate goes into this archive, whereas a real TSE also
          // exports the certificates of the chain above it.
          add(tar, Hex.toHexString(serial) + "_X509.cer", expiry.getTime() / 1000, certificate);
        }
        return result(out.toByteArray());
      }
      case "ReadLogMessage":
        if (lastLog == null)
          throw new Refusal("ErrorTSECommandDataInvalid");
        return result(lastLog);
      case "DeleteStoredData":
        admin();
        if (log.stream().anyMatch(m -> !m.exported))
          throw new Refusal("ErrorUnexportedStoredData");
        log.clear();
        return result();
      case "StartTransaction":
      {
        active();
        if (openTransactions.size() >= 512)
          throw new Refusal("ErrorTSECommandDataInvalid");
        long number = ++transactionCounter;
        openTransactions.put(number, (String) a[0]);
        sign(TRANSACTION_LOG, "StartTransaction", (String) a[0], number, (byte[]) a[1]);
        return result(number);
      }
      case "UpdateTransaction":
      case "FinishTransaction":
        active();
        if (!a[0].equals(openTransactions.get(a[1])))
          throw new Refusal("ErrorUpdateTransactionFailed");
        if (command.equals("FinishTransaction"))
          openTransactions.remove(a[1]);
        sign(TRANSACTION_LOG, command, (String) a[0], (Long) a[1], (byte[]) a[2]);
        return result();
      case "GetExportSize":
        return result((long) tar(pick(a)).length);
      case "ExportData":
      case "ExportMoreData":
      {
        // the filter, then the offset and the length of the piece asked for
        int n = a.length - 2;
        List<LogMessage> picked = pick(Arrays.copyOf(a, n));
        byte[] tar = tar(picked);
        int offset = (int) (long) (Long) a[n], end = (int) Math.min(tar.length, offset + (Long) a[n + 1]);
        if (end == tar.length)
          picked.forEach(m -> m.exported = true);
        return result(Arrays.copyOfRange(tar, offset, end));
      }
      default:
        throw new Refusal("ErrorTSECommandDataInvalid");
    }
  }

  private static Object[] result(Object... values)
  {
    return values;
  }

  private static byte delivery(byte[] secret)
  {
    return (byte) (secret == null ? 1 : 0);
  }

  private static byte[] der(ASN1Encodable... items) throws IOException
  {
    return new DERSequence(items).getEncoded();
  }

  private User user(Object id) throws Refusal
  {
    User user = users.get(id);
    if (user == null)
      throw new Refusal("ErrorUserIdNotManaged");
    return user;
  }

  private void admin() throws Refusal
  {
    if (!users.get("Admin").loggedIn)
      throw new Refusal("ErrorUserNotAuthorized");
  }

  private void active() throws Refusal
  {
    if (!lcs.equals("active"))
      throw new Refusal(timeOffset == null ? "ErrorTimeNotSet" : "ErrorTSECommandDataInvalid");
  }

  /** Signs a log message and stores it as DER. */
  private void sign(ASN1ObjectIdentifier type, String operation, String client, long transaction, byte[] data)
      throws Exception
  {
    LogMessage message = new LogMessage();
    message.counter = ++signatureCounter;
    message.time = System.currentTimeMillis() / 1000 + (timeOffset == null ? 0 : timeOffset);
    message.client = client;
    message.transaction = transaction;
    ASN1EncodableVector fields = new ASN1EncodableVector();
    fields.add(new ASN1Integer(2));
    fields.add(type);
    fields.add(new DERUTF8String(operation));
    fields.add(new DERUTF8String(client == null ? "" : client));
    fields.add(new ASN1Integer(transaction));
    fields.add(new DEROctetString(data == null ? new byte[0] : data));
    fields.add(new DEROctetString(serial));
    fields.add(new DERSequence(ECDSA_SHA256));
    fields.add(new ASN1Integer(message.counter));
    fields.add(new ASN1Integer(message.time));
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(key.getPrivate());
    signature.update(new DERSequence(fields).getEncoded());
    fields.add(new DERBitString(signature.sign()));
    message.der = new DERSequence(fields).getEncoded();
    log.add(message);
    lastLog = message.der;
  }

  /**
   * The log messages that the filter picks: (previous signature counter, most records) or
   * (client, transaction, first and last transaction, first and last time[, most records]).
   */
  private List<LogMessage> pick(Object[] f)
  {
    Stream<LogMessage> picked = f.length == 2
        ? log.stream().filter(m -> f[0] == null || m.counter > (Long) f[0])
        : log.stream().filter(m -> (f[0] == null || f[0].equals(m.client))
            && (f[1] == null || (Long) f[1] == m.transaction)
            && (f[2] == null || m.transaction >= (Long) f[2]) && (f[3] == null || m.transaction <= (Long) f[3])
            && (f[4] == null || m.time >= (Long) f[4]) && (f[5] == null || m.time <= (Long) f[5]));
    Long most = f.length == 6 ? null : (Long) f[f.length - 1];
    return (most == null ? picked : picked.limit(most)).collect(Collectors.toList());
  }

  private static byte[] tar(List<LogMessage> messages) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out))
    {
      for (LogMessage m : messages)
        add(tar, "Unixt_" + m.time + "_Sig-" + m.counter + (m.client == null ? "_Log-Sys" : "_Log-Tra_No-"
            + m.transaction + "_Client-" + m.client) + ".log", m.time, m.der);
    }
    return out.toByteArray();
  }

  private static void add(TarArchiveOutputStream tar, String name, long time, byte[] data) throws IOException
  {
    TarArchiveEntry entry = new TarArchiveEntry(name);
    entry.setModTime(time * 1000);
    entry.setSize(data.length);
    tar.putArchiveEntry(entry);
    tar.write(data);
    tar.closeArchiveEntry();
  }
}
