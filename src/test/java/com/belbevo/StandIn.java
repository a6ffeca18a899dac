/*
 * Starts a separate Java process on a file under stubs/, passes it lines on its standard input and
 * keeps every line it prints so a test can wait for one. The constructor starts the process and a
 * reader thread that fills lines; send writes to the process, await polls lines, and close
 * destroys the process.
 */
package com.belbevo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs one of the stand-ins in stubs/ as its own program, the way the README starts it. */
public class StandIn implements AutoCloseable
{
    final Process process;
    final PrintWriter in;
    /**
     * A copy-on-write list, so await can iterate over it while the reader thread appends.
     */
    final List<String> lines = new CopyOnWriteArrayList<>();

    public StandIn(String file, String... args) throws Exception
    {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[args.length + 2];
        command[0] = java;
        command[1] = "stubs/" + file;
        System.arraycopy(args, 0, command, 2, args.length);
        // Error output is merged into standard output, so lines and await also see what the
        // program prints as errors.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
            {
                for (String line; (line = out.readLine()) != null; )
                {
                    System.out.println("[" + file + "] " + line);
                    lines.add(line);
                }
            }
            catch (Exception e)
            {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Types a line on the stand-in's standard input. */
    public void send(String line)
    {
        in.println(line);
    }

    /** The first group of the first printed line that matches regex, waiting up to ms for it; null if none. */
    public String await(String regex, long ms) throws InterruptedException
    {
        Pattern p = Pattern.compile(regex);
        // Each round scans all lines from the first, so a line printed before the call matches
        // too, and repeated calls return the same first match; rounds are 20 ms apart until ms has
        // passed.
        for (long end = System.currentTimeMillis() + ms; ; Thread.sleep(20))
        {
            for (String line : lines)
            {
                Matcher m = p.matcher(line);
                if (m.find())
                {
                    return m.groupCount() > 0 ? m.group(1) : line;
                }
            }
            if (System.currentTimeMillis() > end)
            {
                return null;
            }
        }
    }

    @Override
    public void close()
    {
        process.destroy();
    }
}
