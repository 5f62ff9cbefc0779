/*
 * Runs a first-boot check on an uninitialized TSE. It sets up the Admin and TimeAdmin credentials,
 * logs Admin in and initializes the device, then expects client registration to fail because no
 * time is set. Every later step (time update, logout checks, configuration checks, client
 * registration) runs inside that catch block, so it only happens after the expected failure. Any
 * mismatch throws RuntimeException and ends the run. main opens the TSE, prints either the success
 * line or the error, and closes the device in a finally block.
 */
package com.pelmera.SEAPI.test;

import com.pelmera.SEAPI.TSE;
import com.pelmera.SEAPI.exceptions.ErrorNoKey;
import com.pelmera.SEAPI.exceptions.ErrorTSECommandDataInvalid;
import com.pelmera.SEAPI.exceptions.ErrorTimeNotSet;
import com.pelmera.SEAPI.exceptions.ErrorUserIdNotManaged;
import com.pelmera.SEAPI.exceptions.ErrorUserNotAuthenticated;
import com.pelmera.SEAPI.exceptions.SEException;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

public class FirstBoot
{
  public static void test(TSE tse, PrintStream out) throws SEException, IOException, InterruptedException
  {
    // create PINs
    byte[] pin = new byte[] {1,2,3,4, 5,6,7,8};
    byte[] puk = new byte[] {1,2,3,4, 5,6,7,8, 9,10};
    byte[] timepin = "22222222".getBytes();
    byte[] timepuk = "something!".getBytes();

    // print TSE info
    out.print("This is TSE ");
    CastleHelper.hexEncode(tse.getUniqueId(), out);
    out.print(" ");
    out.println("running firmware " + tse.getFirmwareId());
    // refuse to run on productive TSEs
    if (tse.getFirmwareId().startsWith("425545")) // "BUE" in ASCII
      throw new RuntimeException("refusing to run test on productive TSE - hack the source if you really want to continue");
    out.println("Certification ID is " + tse.getCertificationId() + ".");

    // make sure the TSE is neither used nor blocked
    if (tse.getLifeCycleState() != TSE.LCS.notInitialized)
      throw new RuntimeException("wrong LCS, TSE already in use");
    // The first flag from getPinStatus must be true, otherwise the run stops before any PUK or PIN
    // is written.
    if (!tse.getPinStatus()[0])
      throw new RuntimeException("TSE already in use!");

    // Each role first gets its PUK, and unblockUser then uses that PUK to install the role's PIN.
    tse.initializePuk("Admin", puk);
    tse.unblockUser("Admin", puk, pin);

    // set the time admin PIN
    tse.initializePuk("TimeAdmin", timepuk);
    tse.unblockUser("TimeAdmin", timepuk, timepin);

    // authenticate user
    final TSE.AuthenticateUserResult res = tse.authenticateUser("Admin", pin);
    // Any status other than ok aborts, with the status name as the message.
    if (res.authenticationResult != TSE.AuthenticationResult.ok)
      throw new RuntimeException(res.authenticationResult.toString());

    // initialize TSE
    tse.initialize();
    // take the 32 bytes following the 6-byte prefix
    final byte[] serial = Arrays.copyOfRange(tse.exportSerialNumbers(),
                                             6,
                                             38);

    // expect registerClient to fail b/c of missing keys or time
    try
    {
      // Success here is itself a failure. Only ErrorNoKey or ErrorTimeNotSet lets the test
      // continue; any other exception escapes test.
      tse.registerClient("clientId");
      throw new RuntimeException("must fail");
    }
    catch (ErrorNoKey | ErrorTimeNotSet e)
    {
      if (tse.getLifeCycleState() != TSE.LCS.noTime)
        throw new RuntimeException("wrong LCS");

      // authenticate time admin
      {
        final TSE.AuthenticateUserResult res2 = tse.authenticateUser("TimeAdmin", timepin);
        if (res2.authenticationResult != TSE.AuthenticationResult.ok)
          throw new RuntimeException(res2.authenticationResult.toString());
      }
      // These checks throw without a message, so a failure shows only the exception type.
      if (tse.getTimeSyncInterval() != 1800) // 30min
        throw new RuntimeException();
      if (tse.getWearIndicator() != 0)
        throw new RuntimeException();

      // now we can set the time
      final long time = System.currentTimeMillis();
      // updateTime takes whole seconds, so the millisecond clock is divided by 1000; for example,
      // 12345 ms becomes 12.
      tse.updateTime(time / 1000);
      tse.logOut("TimeAdmin");

      // expect logout error
      try
      {
        // A second logout of the same user must raise ErrorUserNotAuthenticated, and logging out
        // an unknown id must raise ErrorUserIdNotManaged.
        tse.logOut("TimeAdmin");
        throw new RuntimeException("must fail");
      }
      catch (ErrorUserNotAuthenticated e2)
      {
        try
        {
          tse.logOut("someone");
          throw new RuntimeException("must fail");
        }
        catch (ErrorUserIdNotManaged e3)
        {
          // that's what we want
        }
      }

      // test configuration
      {
        final long maxNumberOfClients = tse.getMaxNumberOfClients();
        // The expected limits are 128 clients and 128*4 = 512 transactions; on a mismatch the
        // value read is reported.
        if (128 != maxNumberOfClients)
          throw new RuntimeException("maxNumberOfClients: " + maxNumberOfClients);
        final long maxNumberOfTransactions = tse.getMaxNumberOfTransactions();
        if (128*4 != maxNumberOfTransactions)
          throw new RuntimeException("maxNumberOfTransactions: " + maxNumberOfTransactions);
        final TSE.UpdateVariants variants = tse.getSupportedTransactionUpdateVariants();
        if (TSE.UpdateVariants.signed != variants)
          throw new RuntimeException("getSupportedTransactionUpdateVariants: " + variants);
        final TSE.SyncVariants variant = tse.getTimeSyncVariant();
        if (variant != TSE.SyncVariants.unixTime)
          throw new RuntimeException("unknown time format");

        // print signature algorithm for later reference
        final byte[] alg = tse.getSignatureAlgorithm();
        CastleHelper.asn1Dump(alg, out);

        // query cert expiration date, current signature counter and current transaction number
        tse.getCertificateExpirationDate();
        // This result and the surrounding ones are discarded; the calls only have to complete
        // without throwing.
        tse.getSignatureCounter();
        tse.getTransactionCounter();
      }

      // register clients
      try
      {
        // If the first call throws ErrorNoKey, the second is skipped and both clients are mapped
        // to serial, the bytes cut from exportSerialNumbers.
        tse.registerClient("clientId");
        tse.registerClient("clientId2");
      }
      catch (ErrorNoKey e2)
      {
        // map the clients to the key
        tse.mapERStoKey("clientId" , serial);
        tse.mapERStoKey("clientId2", serial);
      }

      // list clients
      try
      {
        // If listClients throws ErrorTSECommandDataInvalid, the ERS-to-key mappings are dumped
        // instead, so the clients still appear in the output.
        final byte[] clients = tse.listClients();
        out.println(Arrays.toString(clients));
      }
      catch (ErrorTSECommandDataInvalid e2)
      {
        final byte[] ersMappings = tse.getERSMappings();
        CastleHelper.asn1Dump(ersMappings, out);
      }

      // reset auth state of admin
      tse.deactivateTSE();
      tse.activateTSE();

      // logout admin
      tse.logOut("Admin");
    }
  }

  public static void main(String[] args)
          throws SEException, IOException, InterruptedException
  {
    final TSE tse = TSE.getInstance("config.txt");
    try
    {
      test(tse, System.out);
      System.out.println("first boot test successful");
    }
    catch (Throwable e)
    {
      // Every failure, including the RuntimeExceptions from test, is printed rather than rethrown,
      // so main itself ends normally.
      System.out.println(e);
    }
    finally
    {
      tse.close();
    }
  }
}
