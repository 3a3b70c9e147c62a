package uk.co.pellator.configdb;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Produces one line per record as "<date> <time>: <message>", followed by the stack trace when the
 * record carries one.
 */
public final class TestLogRecordFormatter extends SimpleFormatter
{
    /**
     * line separator string. This is the value of the line.separator
     * property at the moment that this class was loaded.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * string buffer allocation size for formatting lines
     */
    private static final int STRING_BUFFER_ALLOCATION = 320;

    /**
     * A Date object used to avoid repeated allocation of
     * Date objects during formatting.
     */
    private final Date dat = new Date();

    /**
     * A MessageForamt formatter for formatting the log-time string.
     */
    private final MessageFormat formatter;

    /**
     * An object array used with formatter and dat objects to 
     * format the log string.
     */
    private final Object args[] = new Object[1];

    /**
     * Construct the simple formatter.
     */
    public TestLogRecordFormatter()
    {
        // Construct a MessageFormat for formatting the log time and date.
        formatter = new MessageFormat("{0,date} {0,time}");
    }

    /**
     * Formats a LogRecord into a line of text.
     *
     * @param record the logging event.
     */
    @Override
    public synchronized String format(final LogRecord record)
    {
        // Minimize memory allocations here.
        final long millis = record.getMillis();
        // dat and args are reused across calls, so format must stay synchronized or concurrent
        // records would overwrite each other's time.
        dat.setTime(millis);

        // Format the time onto the log line.
        args[0] = dat;
        final StringBuffer text = new StringBuffer(STRING_BUFFER_ALLOCATION);
        formatter.format(args, text, null);

        // Format the message.
        final String message = formatMessage(record);
        text.append(':');
        text.append(' ');
        text.append(message);
        text.append(LINE_SEPARATOR);
        
        // Comes after the line separator, so the stack trace starts on its own line.
        appendThrowable(record, text);
        return text.toString();
    }

    /**
     * Append the stringified throwable to the given string buffer.
     *
     * @param record record to log
     * @param buffer string buffer to modify.
     */
    private static void appendThrowable(final LogRecord record, final StringBuffer buffer)
    {
        // Add the throwable text.
        if (record.getThrown() != null)
        {
            final StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = null;
            
            try
            {
                printWriter = new PrintWriter(stringWriter);
                record.getThrown().printStackTrace(printWriter);
            }
            finally
            {
                // Null only if the PrintWriter constructor itself threw.
                if (printWriter != null)
                {
                    printWriter.close();
                }
            }
            // Read after closing: the StringWriter still holds the printed trace.
            buffer.append(stringWriter.toString());
        }   
    }
}
