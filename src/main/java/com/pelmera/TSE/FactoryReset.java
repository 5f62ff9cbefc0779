/*
 * Runs a TSE factory reset as a fixed sequence of transport commands, reached from a command-line
 * entry that loads settings from a file, from a Properties object, or from an already connected
 * TSE. Every path ends in the Transport overload. It starts the TSE, sends a reset payload chosen
 * by the reply to Start, sends two empty reset commands, restarts, and checks the first four PIN
 * state bytes. Failures after the Start step are printed to the output stream rather than thrown.
 */
package com.pelmera.TSE;

import com.pelmera.SEAPI.TSE;
import com.pelmera.SEAPI.TSEConnector;
import com.pelmera.SEAPI.exceptions.ErrorSECommunicationFailed;
import com.pelmera.SEAPI.exceptions.ErrorTSECommunicationError;
import com.pelmera.SEAPI.exceptions.SEException;
import com.pelmera.SEAPI.transport.Transport;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

public class FactoryReset {

    public static void main(String[] args) throws FileNotFoundException,
            SEException, IOException, IllegalArgumentException {
        Properties props = new Properties();
        FileReader reader = new FileReader("config.txt"); // yes, hard coded file name
        props.load(reader);
        reader.close();
        // This is set after load, so it replaces any "filename" key read from the file.
        props.setProperty("filename", "config.txt");
        factoryReset(props);
    }

    public static void factoryReset(Properties props) throws IOException,
            SEException {
        // This overrides any timeout the caller gave, so this path always connects with 30.
        props.setProperty("timeout", "30");
        System.out.println("Verbinde zur TSE...");
        Transport t = Transport.getInstance(props);

        // The transport is opened in this method, so it is also closed here, even when the reset
        // throws.
        try {
            factoryReset(t, System.out);
        } finally {
            t.close();
        }
    }

    public static void factoryReset(TSE tse) throws SEException {
        factoryReset(tse, System.out);
    }

    public static void factoryReset(TSE tse, PrintStream out)
            throws SEException {
        if (!(tse instanceof TSEConnector)) {
            throw new ErrorTSECommunicationError("can only reset Java connected TSE ("
                    + TSEConnector.class.getCanonicalName() + ")");
        }
        Transport transport = ((TSEConnector)tse).getTransport();
        // The transport belongs to the connector and is not closed here.
        factoryReset(transport, out);
    }

    /**
     * do the factory reset
     *
     * @param t transport object
     * @param out where to write output
     */
    static void factoryReset(Transport t, PrintStream out) throws SEException {
        out.println("Starten...");
        // This stays null when Start fails, and a null value selects the second payload below.
        Object objects[] = null;
        try {
            // Only ErrorSECommunicationFailed is tolerated here; any other error from Start leaves
            // the method.
            objects = t.send(Transport.Command.Start);
            out.println(objects[0]);
        } catch (ErrorSECommunicationFailed e) {
            // ignore this error, TSE may already be running
        }

        try {
            // choose the reset parameter by the ID reported on start
            if ((objects != null) && objects[0].toString().startsWith("240346")) {
                byte cmd[] = {(byte)0xA0, 0x00, 0x00, 0x01, 0x51, 0x53, 0x50, 0x41};
                t.send(Transport.Command.FactoryReset, new Object[]{cmd});
            } else {
                byte cmd[] = {(byte)0xD2, 0x76, 0x00, 0x00, (byte) 0x98, 0x53,
                        0x53, 0x44, 0x02};
                t.send(Transport.Command.FactoryReset, new Object[]{cmd});
            }
            out.println("Vorbereiten...");
            // The two empty reset commands follow the payload command; the message before the
            // second one says that step takes longer.
            t.send(Transport.Command.FactoryReset, new Object[]{new byte[0]});
            out.println("Zur\u00fccksetzen dauert einen Moment l\u00e4nger...");

            t.send(Transport.Command.FactoryReset, new Object[]{new byte[0]});
            t.send(Transport.Command.Start);

            // check PIN states (should be reset)
            objects = t.send(Transport.Command.GetPinStates);
            byte pins[] = (byte []) objects[0];
            // Each of the first four PIN state bytes must be non-zero. A zero in any of them
            // throws, and the catch below reports the failure.
            for (int i=0; i<4; i++) {
                if (pins[i] == 0) {
                    throw new RuntimeException("PIN nicht zur\u00fcckgesetzt!");
                }
            }


            out.println("Fertig.");

        } catch (Exception e) { // catch all kind of stuff
            e.printStackTrace();
            System.err.flush();
            out.println("Fehlgeschlagen. TSE bitte trennen und erneut verbinden, dann erneut versuchen.");
        }

    }
}
