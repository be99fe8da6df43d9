/*
 * Tests the importer on a temporary folder holding two sample documents and one malformed
 * document. It checks the printed counts, the stored numbering of the elements, attributes and
 * texts of a.xml, the created indexes, the message for a missing folder, and the use of a declared
 * encoding.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Joins columns with commas and ends each row with a semicolon; a SQL null becomes the word
     * null through string concatenation.
     */
    static String rows(Connection c, String sql) throws Exception
    {
        ResultSet rs = c.createStatement().executeQuery(sql);
        String s = "";
        while (rs.next())
        {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                s += (i == 1 ? "" : ",") + rs.getString(i);
            s += ";";
        }
        return s;
    }

    @Test
    public void importsFolderWithNumberingAndIndexes() throws Exception
    {
        File d = dir.getRoot();
        Files.copy(new File("samples/a.xml").toPath(), new File(d, "a.xml").toPath());
        Files.copy(new File("samples/b.xml").toPath(), new File(d, "b.xml").toPath());
        // The unclosed book makes this file fail to parse, giving the one failed document of
        // three.
        Files.write(new File(d, "bad.xml").toPath(), "<library><book></library>".getBytes());

        String out = Run.out(() -> Import.main(new String[] {d.getPath()}));
        assertTrue(out, out.contains("XML Parsing Error: "));
        assertTrue(out, out.contains("Pocet zpracovanych/chybnych dokumentu: 3/1"));
        assertTrue(out, out.contains("Pocet elementu: 14\nPocet atributu: 4\nPocet textu: 8"));

        Connection c = DriverManager.getConnection("jdbc:derby:xmldb_xiss");
        // Elements, attributes and texts share one counter in document order: library is 0, book
        // is 1, its attributes are 2 and 3, title is 4 and its text is 5. size counts the numbers
        // used inside an element, so library spans 1 through 18 and has size 18. child_id is the
        // first element or text child and skips attributes.
        String a = "(select did from did_tab where name = 'a.xml')";
        // nid, size, depth, parent_id, prev_id, child_id, attr_id
        assertEquals("library,0,18,0,null,null,1,null;book,1,8,1,0,null,4,2;title,4,1,2,1,null,5,null;"
            + "author,6,1,2,1,4,7,null;author,8,1,2,1,6,9,null;book,10,5,1,0,1,12,11;title,12,1,2,10,null,13,null;"
            + "author,14,1,2,10,12,15,null;magazine,16,2,1,0,10,17,null;title,17,1,2,16,null,18,null;",
            rows(c, "select name, nid, size, depth, parent_id, prev_id, child_id, attr_id from elem_tab where did = " + a + " order by nid"));
        // The second attribute of the first book has prev_id 2, the number of the attribute before
        // it; first attributes have none.
        assertEquals("id,b1,2,0,2,1,null;lang,en,3,0,2,1,2;id,b2,11,0,2,10,null;",
            rows(c, "select name, value, nid, size, depth, parent_id, prev_id from attr_tab where did = " + a + " order by nid"));
        // A text sits one level below its element, e.g. XML at depth 3 under title at depth 2.
        assertEquals("XML,5,3,4,null;Ann,7,3,6,null;Bob,9,3,8,null;SQL,13,3,12,null;Cid,15,3,14,null;Weekly,18,3,17,null;",
            rows(c, "select name, nid, depth, parent_id, prev_id from text_tab where did = " + a + " order by nid"));
        // Reads index names from Derby's system catalog and expects exactly these three.
        assertEquals("IND_ATTR;IND_ELEM;IND_TEXT;",
            rows(c, "select conglomeratename from sys.sysconglomerates where conglomeratename like 'IND_%' order by 1"));
        c.close();

        // A path that is not a directory only prints the usage message.
        assertTrue(Run.out(() -> Import.main(new String[] {"nosuch"})).contains("Zadejte adresar"));
    }

    @Test
    public void readsTheEncodingTheDocumentDeclares() throws Exception
    {
        // Written in ISO-8859-1, é is a single byte that decodes correctly only when the declared
        // encoding is honoured.
        Files.write(new File(dir.getRoot(), "c.xml").toPath(), "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><t>caf\u00e9</t>".getBytes("ISO-8859-1"));
        Run.out(() -> Import.main(new String[] {dir.getRoot().getPath()}));
        Connection c = DriverManager.getConnection("jdbc:derby:xmldb_xiss");
        // A single expected row means the table holds only this document's text after importing
        // this folder.
        assertEquals("caf\u00e9;", rows(c, "select name from text_tab"));
        c.close();
    }
}
