/*
 * Helpers for tests that run a program's main method: they capture what it prints and reduce its
 * hit table to a map from document name to the printed node numbers.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
* Spousti programy v testech: zachyti, co vypsaly, a precte z toho hity
*/
class Run
{
    static String out(Runnable program)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try
        {
            program.run();
        }
        finally
        {
            // Restoring in finally keeps later output from going into the buffer when the program
            // throws.
            System.setOut(old);
        }
        return buf.toString();
    }

    // hity vypisu xQuery a TwigStack: dokument -> uzly fokusu v poradi vypisu
    static String hits(String out)
    {
        TreeMap<String, List<String>> hits = new TreeMap<String, List<String>>();
        String[] lines = out.split("\n");
        int i = 0;
        while (!lines[i].startsWith("doc_name"))
            i++;
        String doc = "";
        for (i += 2; !lines[i].startsWith("-----"); i++)
        {
            // The first 20 columns hold the document name and are blank on later hits of the same
            // document; the node number follows the last slash, e.g. /0/1/4 gives 4.
            if (lines[i].substring(0, 20).trim().length() > 0)
                doc = lines[i].substring(0, 20).trim();
            hits.computeIfAbsent(doc, d -> new ArrayList<String>()).add(lines[i].substring(lines[i].lastIndexOf('/') + 1).trim());
        }
        return hits.toString();
    }
}
