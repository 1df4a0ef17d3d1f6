package com.vmware.stellar.subprocess;

import com.google.gson.JsonObject;
import com.vmware.stellar.common.Constants;
import com.vmware.stellar.common.MessageConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for executing external processes.
 */
public class SubProcess {

    /**
     * Seconds to wait for a command; defaults to 10.
     */
    private short mshTimeout;
    /**
     * Output and error buffers are shared by every call and cleared at the start of each execute,
     * so one instance runs one command at a time.
     */
    private StringWriter moError;
    /**
     * Sent as the failure message; addProperty replaces keys with the same name on later failures.
     */
    private JsonObject moReport;
    private StringWriter moOutput;
    private String msScriptContent;
    private ProcessBuilder moProcessBuilder;
    private static Log mLogger = LogFactory.getLog(SubProcess.class);

    /**
     * Initialize members and assign default values.
     */
    public SubProcess() {
        moError = new StringWriter();
        moOutput = new StringWriter();
        moReport = new JsonObject();
        moProcessBuilder = new ProcessBuilder();
        msScriptContent = null;
        mshTimeout = 10;
    }

    /**
     * Initialize members and assign the provided timeout.
     *
     * @param shTimeout
     * Time out in seconds.
     */
    public SubProcess(short shTimeout) {
        this();

        mshTimeout = shTimeout;
    }

    /**
     * Checks whether the provided file name exists or not.
     *
     * @param sSubProcessName
     * Shell Script name.
     * @return
     * True if the provided file exists.
     */
    public static boolean FileExists(String sSubProcessName) {
        // A null path yields false rather than an exception.
        return ((sSubProcessName != null) && Files.exists(Paths.get(sSubProcessName)));
    }

    /**
     * Reads the provided shell script and stores its content.
     * @param scriptPath
     * Location of the script.
     * @throws IOException if the script cannot be read.
     * @throws SubProcessException when the script path provided does not have file exist in it.
     */
    public void setScriptContent(String scriptPath) throws IOException, SubProcessException {
        if (SubProcess.FileExists(scriptPath)) {

            // The trailing newline puts the method name appended by executeMethod on its own line,
            // so it runs as a separate command. For example, "f(){ echo hi; }" becomes "f(){ echo
            // hi; }\nf". Bytes are decoded with the platform charset.
            msScriptContent = new String(Files.readAllBytes(Paths.get(scriptPath))).concat("\n");
        } else {
            throw new SubProcessException(String.format(MessageConstants.gsInvalidScript, scriptPath));
        }
    }

    private String[] populateShellCommand(String sCommand) {
        // Copied so the shared template keeps its placeholder; only element 2 is filled with the
        // command.
        String[] saCmd = Arrays.copyOf(Constants.gsCommandTemplate, Constants.gsCommandTemplate.length);

        saCmd[2] = String.format(saCmd[2], sCommand);
        return saCmd;
    }

    /**
     * Wraps an argument in single quotes so the shell passes it as one literal word.
     */
    private static String quoteArgument(String arg) {
        // Each embedded quote closes, escapes and reopens the quoting. For example, it's becomes
        // 'it'\''s'. A null argument becomes 'null'.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    /**
     * Validates the provided script file contains definitions of the provided methods or not.
     * @param scriptPath
     * External script location.
     * @param methods
     * Plugin specific method names.
     * @return 'True' if the provided script contains all the methods definitions.
     * @throws IOException if the process cannot be started.
     * @throws InterruptedException
     * when executing the cmd which stops the thread.
     */
    public boolean scriptValidation(String scriptPath, String methods) throws IOException, InterruptedException {
        if (SubProcess.FileExists(scriptPath)) {
            // declare -F exits non-zero when any named function is undefined. methods is a
            // space-separated list, and that exit surfaces here as a SubProcessException.
            String validateScriptCmd = String.format("source %s; declare -F %s", quoteArgument(scriptPath), methods);
            try {
                execute(populateShellCommand(validateScriptCmd));
                return true;
            } catch (SubProcessException exp) {
                mLogger.error(String.format(MessageConstants.gsMethodsNotImplemented, scriptPath));
            }
        } else {
            mLogger.error(String.format(MessageConstants.gsInvalidScript, scriptPath));
        }
        return false;
    }

    /**
     * Executes the specified method from the stored script.
     * @param methodName
     * The method which is to be called.
     * @return
     * Script output.
     * @throws IOException if the process cannot be started.
     * @throws InterruptedException
     * when executing the cmd which stops the thread.
     * @throws SubProcessException
     * if the execution fails or the stored script is null.
     */
    public String executeMethod(String methodName) throws IOException, InterruptedException, SubProcessException {
        String[] saCmd = null;
        if (msScriptContent != null) {
            // The whole script body plus the method name is sent as one shell command string.
            String sCmd = msScriptContent + methodName;
            saCmd = populateShellCommand(sCmd);
            return execute(saCmd);
        } else {
            throw new SubProcessException(MessageConstants.gsScriptNotExtracted);
        }
    }

    /**
     * Executes the specified method from the stored script with command line arguments.
     * @param args Command line arguments.
     * @return Script output.
     * @throws IOException if the process cannot be started.
     * @throws InterruptedException when executing the cmd which stops the thread.
     * @throws SubProcessException if the execution fails or the stored script is null.
     */
    public String executeMethodWithArgs(String... args) throws IOException, InterruptedException, SubProcessException {
        String[] saCmd = null;
        if (msScriptContent != null) {
            // Each argument is quoted and followed by a space, and the first one is the function
            // to call. For example, ("valueAt","a b") appends 'valueAt' 'a b' after the script.
            StringBuilder sCmd = new StringBuilder(msScriptContent);
            for (int index = 0; index < args.length; ++index) {
                sCmd.append(quoteArgument(args[index]));
                sCmd.append(" ");
            }
            saCmd = populateShellCommand(sCmd.toString());
            return execute(saCmd);
        } else {
            throw new SubProcessException(MessageConstants.gsScriptNotExtracted);
        }
    }

    /**
     * Creates a new process and executes the input script file with timeout provided in the constructor.
     *
     * @param cmd
     * External script to be executed.
     * @return
     * Script output.
     * @throws IOException
     * if the process cannot be started.
     * @throws InterruptedException
     * When the invocation of another method caused the current thread to be suspended indefinitely.
     * @throws SubProcessException
     * If the execution gets failed.
     */
    public String execute(String[] cmd) throws IOException, InterruptedException, SubProcessException {

        if (cmd != null) {

            moProcessBuilder.command(cmd);
            Process process = moProcessBuilder.start();
            // Buffers are cleared before the reader threads start, so the result holds only this
            // run's output.
            moOutput.getBuffer().delete(0, moOutput.getBuffer().length());
            moError.getBuffer().delete(0, moError.getBuffer().length());

            // Both streams are drained on their own threads so a full pipe cannot block the child
            // while this thread waits.
            StreamInfo oOutput = new StreamInfo(process.getInputStream(), new PrintWriter(moOutput, true));
            StreamInfo oError = new StreamInfo(process.getErrorStream(), new PrintWriter(moError, true));

            // kick them off
            oOutput.start();
            oError.start();

            // wait for the process to finish (at most mshTimeout seconds)
            boolean bFinished = process.waitFor(mshTimeout, TimeUnit.SECONDS);

            // stop a timed-out process so the reader threads can finish
            if (!bFinished) {
                process.destroy();
            }

            // join the threads
            oOutput.join();
            oError.join();

            process.destroy();

            if (bFinished) {
                // exitValue is read only when the process has finished; on a running process it
                // throws IllegalThreadStateException.
                if (process.exitValue() == 0) {
                    return moOutput.toString();
                } else {
                    moReport.addProperty("Output", moOutput.toString());
                    moReport.addProperty("Error", moError.toString());
                    moReport.remove("Timeout");

                    throw new SubProcessException(moReport.toString());
                }
            } else {
                // A timeout still reports whatever output and error were read before the process
                // was stopped.
                moReport.addProperty("Output", moOutput.toString());
                moReport.addProperty("Error", moError.toString());
                moReport.addProperty("Timeout", MessageConstants.gsSubprocessTimeout);

                throw new SubProcessException(moReport.toString());
            }
        } else {
            throw new SubProcessException(MessageConstants.gsInvalidNullCmd);
        }
    }

    /**
     * Copies a stream line by line into a writer. Line endings become the platform separator.
     */
    class StreamInfo extends Thread {

        private PrintWriter pw;
        private InputStream in;

        StreamInfo(InputStream oStream, PrintWriter oWriter) {
            in = oStream;
            pw = oWriter;
        }

        @Override
        public void run() {
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(in));
                String sLine = null;
                while ((sLine = br.readLine()) != null)
                {
                    pw.println(sLine);
                }
            } catch (Exception exp) {
                // Read errors are only logged, so the captured output may be partial.
                mLogger.error(exp.getMessage());
            } finally {
                try {
                    br.close();
                } catch (IOException exp) {
                    mLogger.error(exp.getMessage());
                }
            }
        }
    }
}
