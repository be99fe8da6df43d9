/*
 * Translates an XPath expression given as the single command-line argument into one SQL select
 * over an embedded Derby database, runs it, and prints each hit with timings. main first splits
 * the path into steps kept in the static query vector. It then walks those steps, numbering table
 * aliases et, at and tt and joining conditions from the get_where_* helpers and Elem.parse_elem
 * into one where clause. Structural axes become tests on the nid, size, parent_id and DID columns.
 * The public static fields etstart, focuset and focus_name decide which columns are selected and
 * how each hit's path is printed.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

public class xQuery
{
    public static Boolean dbg=false; // switch on-off debug mode

    /**
     * Steps in path order, each a Query holding its operator code and step text; filled by main's
     * parsing loop and read back by index while the SQL is generated.
     */
    static Vector query = new Vector();
    /**
     * Alias whose DID, name and nid form the fixed result columns and the sort order; the default
     * et0 is the first element alias.
     */
    public static String focus_name = "et0";
    /**
     * Exclusive upper bound of the et aliases selected as extra t/p column pairs; with the default
     * 0 and etstart -1, no pairs are selected.
     */
    public static int focuset=0;
    /**
     * Alias index just before the first path column, so -1 makes the pairs start at et0;
     * get_where_et overwrites it for PARENT and ANCESTOR steps.
     */
    public static int etstart=-1;

    /**
     * Single shared connection, opened by newconn and closed at the end of main.
     */
    static Connection conn;

    //Connect to the database
    static int newconn()
    {  
       try 
       {
           // Loading the embedded Derby driver registers it with DriverManager, so the jdbc:derby
           // URL below can be resolved.
           Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
           // create=true makes Derby create the xmldb_xiss database if it does not exist yet; any
           // failure is printed and reported as -1.
           conn = DriverManager.getConnection("jdbc:derby:xmldb_xiss;create=true;");
           return 0;
       }
       catch (java.lang.Exception ex)
       {
           System.out.println(ex);
           return -1;
       }
    }

    /**
     * Returns 0 after closing, or -1 if close throws; the error itself is not printed.
     */
    static int closeconn(Connection conn)
    {  
       try 
       {
           conn.close();
           return 0;
       }
       catch (java.lang.Exception ex)
       {
           return -1;
       }
    }

    /**
     * Builds one where fragment for element alias et<num>. NAME compares the tag; every other axis
     * relates et<num> to the context alias et<etstart> through nid, size, parent_id or DID,
     * treating nid through nid+size as a node's range. Example: a context with nid 3 and size 4
     * ends at 7, and a node with nid 5 and size 1 ends at 6, so it passes DESCENDANT because 5 > 3
     * and 6 <= 7. An unknown axis, a negative etstart or a NAME of * yields an empty string.
     */
    static String get_where_et(String axis, int num, String arg, int etstart)
    {
        // Single quotes in the tag are doubled so the name stays one SQL string literal; * adds no
        // condition.
        if(axis.compareTo("NAME") == 0 && arg.compareTo("*") != 0)
            return " et"+num+".name = \'"+arg.replace("'", "''")+"\'"; //axis NAME -- double (single) quotes
        else if (axis.compareTo("DESCENDANT") == 0 && etstart>=0)
            return " et"+num+".nid > et"+etstart+".nid and (et"+num+".nid+et"+num+".size) <= (et"+etstart+".nid +et"+etstart+".size)";
        else if (axis.compareTo("DESCENDANT-OR-SELF") == 0 && etstart>=0)
            return " et"+num+".nid >= et"+etstart+".nid and (et"+num+".nid+et"+num+".size) <= (et"+etstart+".nid +et"+etstart+".size)";
        else if (axis.compareTo("PARENT") == 0 && etstart>=0)
        {
            // The parameter shadows the static field, so the qualified name is needed to store
            // this context index, which main later uses for the path columns.
            xQuery.etstart=etstart;
            return " et"+num+".nid = et"+etstart+".parent_id";
        }    
        else if (axis.compareTo("ANCESTOR") == 0 && etstart>=0)
        {
            xQuery.etstart=etstart;
            return " et"+num+".nid < et"+etstart+".nid and (et"+num+".nid+et"+num+".size) >= (et"+etstart+".nid +et"+etstart+".size)";
        }    
        else if (axis.compareTo("ANCESTOR-OR-SELF") == 0 && etstart>=0)
            return " et"+num+".nid <= et"+etstart+".nid and (et"+num+".nid+et"+num+".size) >= (et"+etstart+".nid +et"+etstart+".size)";
        else if (axis.compareTo("CHILD") == 0 && etstart>=0)
            return " et"+num+".parent_id = et"+etstart+".nid";     
        else if (axis.compareTo("FOLLOWING") == 0 && etstart>=0)
            return " et"+num+".nid > et"+etstart+".nid and (et"+num+".nid + et"+num+".size) > (et"+etstart+".nid + et"+etstart+".size)";
        else if (axis.compareTo("FOLLOWING-SIBLING") == 0 && etstart>=0)
            return " et"+num+".parent_id = et"+etstart+".parent_id and et"+num+".nid > et"+etstart+".nid and (et"+num+".nid + et"+num+".size) > (et"+etstart+".nid + et"+etstart+".size)";     
        else if (axis.compareTo("PRECEDING") == 0 && etstart>=0)
            return " et"+num+".nid < et"+etstart+".nid and (et"+num+".nid + et"+num+".size) < (et"+etstart+".nid + et"+etstart+".size)";
        else if (axis.compareTo("PRECEDING-SIBLING") == 0 && etstart>=0)
             return " et"+num+".parent_id = et"+etstart+".parent_id and et"+num+".nid < et"+etstart+".nid and (et"+num+".nid + et"+num+".size) < (et"+etstart+".nid + et"+etstart+".size)";  
        else if (axis.compareTo("DOCUMENT") == 0 && etstart>=0)
             return " et"+num+".DID = et"+etstart+".DID";   
        
        return "";
    }

    /**
     * Attribute counterpart for alias at<num>: NAME matches the attribute name, CHILD ties it to
     * owner element et<etnum> through parent_id, and DOCUMENT keeps it in the same document.
     * Anything else, or a negative etnum for the last two, gives an empty string.
     */
    static String get_where_at(String axis, int num, int etnum, String arg)
    {
        if(axis.compareTo("NAME") == 0 && arg.compareTo("*") != 0)
            return " at"+num+".name = \'"+arg.replace("'", "''")+"\'"; //axis @NAME -- double (single) quotes
        else if (axis.compareTo("CHILD") == 0 && etnum>=0)
            return " at"+num+".parent_id = et"+etnum+".nid";

        else if (axis.compareTo("DOCUMENT") == 0 && etnum>=0)
            return " at"+num+".DID = et"+etnum+".DID";        
        return "";
    }

    /**
     * Text counterpart for alias tt<num>; unlike get_where_at, CHILD and DOCUMENT do not check
     * etnum here.
     */
    static String get_where_tt(String axis, int num, int etnum, String arg)
    {
        if(axis.compareTo("NAME") == 0 && arg.compareTo("*") != 0)
            return " tt"+num+".name = \'"+arg.replace("'", "''")+"\'"; //axis NAME -- double (single) quotes
        else if (axis.compareTo("CHILD") == 0)
            return " tt"+num+".parent_id = et"+etnum+".nid";

        else if (axis.compareTo("DOCUMENT") == 0)
            return " tt"+num+".DID = et"+etnum+".DID";        

        return "";
    }

    public static void main(String[] args)
    {
        if (args.length!=1)
        {
            System.out.println("Zadejte xpath vyraz (v uvozovkach)");
            return;
        }

        // Start time for the query-preparation timing printed before connecting.
        long t=System.currentTimeMillis();

        //Převzít zadaný XPath dotaz z parametru (args[0])
        String xpath = args[0];

        //Rozdělit xpath dotaz na dílčí kroky a ty uložit do vectoru 'query'
        String[] parts_by_double_slash = xpath.split("//"); // split at double slash "//"

        // Each piece between // separators begins with a descendant step. Empty pieces come from a
        // leading // or from adjacent separators and are skipped, so //a/b yields only the piece
        // a/b.
        for(int i=0; i<parts_by_double_slash.length; i++){
            if(parts_by_double_slash[i].trim().length() != 0){
                //nastavit operátor -- spojka mezi kroky v dotazu
                String parts_by_slash[] = parts_by_double_slash[i].split("/"); // split at simple slash "/"

                // operatory:
                //---------------------------------------------------
                // můj:  | XPath:
                //---------------------------------------------------
                // "//"  | "//"
                // "/"   | "/"
                // "n"   | axes
                // "a//" | "//@"
                // "a/"  | "/@"
                //---------------------------------------------------

                String op = "";
                // Within a piece, the entry at j == 0 followed a // and later entries followed a
                // /. The piece /a/b splits into "", "a", "b", so its empty first entry is skipped
                // and a gets op /.
                for(int j=0; j<parts_by_slash.length; j++)
                {
                    if(parts_by_slash[j].trim().length() != 0)
                    {
                        // AXES = n
                        if (   (   parts_by_slash[j].trim().indexOf("descendant::") == 0
                                || parts_by_slash[j].trim().indexOf("descendant-or-self::") == 0
                                || parts_by_slash[j].trim().indexOf("parent::") == 0
                                || parts_by_slash[j].trim().indexOf("ancestor::") == 0
                                || parts_by_slash[j].trim().indexOf("ancestor-or-self::") == 0
                                || parts_by_slash[j].trim().indexOf("child::") == 0
                                || parts_by_slash[j].trim().indexOf("following::") == 0
                                || parts_by_slash[j].trim().indexOf("preceding::") == 0
                                || parts_by_slash[j].trim().indexOf("following-sibling::") == 0
                                || parts_by_slash[j].trim().indexOf("preceding-sibling::") == 0
                                )
                           )
                        {
                            // Explicit axis steps get op n; their axis text is passed to
                            // Elem.parse_elem with the rest of the step, and main adds no child or
                            // descendant link for them.
                            op = "n";
                        }

                        else if (parts_by_slash[j].trim().indexOf("@") == 0 && j == 0)
                            op = "a//";
                        else if (parts_by_slash[j].trim().indexOf("@") == 0)
                            op = "a/";
                        else if (j==0)
                            op = "//";
                        else 
                            op = "/";

                        //if any elem is found
                        Query p = new Query(op, parts_by_slash[j]);
                        // The untrimmed step text is stored, although the checks above used
                        // trimmed copies.
                        xQuery.query.add(p);
                    }
                }
            }
        }

        // Vygenerovat SQL dotaz z vektoru kroků 'query'
        int qsize = query.size();
        String where  = "";
        // et is the next element alias to use, at and tt are the highest attribute and text
        // aliases used so far (-1 for none), and let is the element alias the next step is linked
        // to.
        int et=0, at=-1, tt=-1, let=-1;
        for (int i = 0; i < qsize; i++)
        {
            Query q = (Query)query.get(i);

            // The first step has no earlier alias, so it only fixes where matching starts: /x and
            // child:: start at the node with nid 0, //x at any element, and an attribute step at
            // at0. Attribute starts lower et to -1 before parse_elem.
            if (i == 0) {
                if ( q.op.compareTo("a/") == 0) {
                    //start from a-elem
                    et--;
                    where = "at0.nid=0";
                }
                else if(q.op.compareTo("a//") == 0) {
                    //start from any a-elem
                    et--;
                    where = "at0.nid>=0";
                }
                else if(q.op.compareTo("/") == 0 || q.elem.trim().indexOf("child::") == 0)
                {
                    //start from elem with nid 0
                    where = "et0.nid=0";
                }
                else
                    where = "et0.nid>=0"; // start from any elem
            }
            else {
                // Later steps link alias et to the previous focus let: / adds a CHILD test and //
                // a DESCENDANT test, while an n step adds neither because its axis is in its own
                // text.
                String s="";
                //for child axes performe the child axe
                if (q.op.compareTo("/") == 0) {
                    s = get_where_et("CHILD", et, "", let);
                }
                else if(q.op.compareTo("//") == 0) {
                    s = get_where_et("DESCENDANT", et, "", let);
                }

                if (q.op.compareTo("n") != 0)
                {
                    if(where.length() != 0
                        && s.length() != 0) {
                        where += " and";
                    }
                    where += s;
                }
                // Every non-attribute step, n steps included, is also kept in the same document as
                // let; attribute steps get no such test here.
                if (q.op.charAt(0) != 'a')
                {
                    s = get_where_et("DOCUMENT", et, "", let);
                    if(where.length() != 0
                        && s.length() != 0) {
                        where += " and";
                    }
                    where += s;
                }
            }

            // parse element tag
            Elem elem = new Elem().parse_elem(q.elem, et, at, tt);

            // Adopt the counters advanced by parse_elem; let becomes the alias the next step is
            // measured from.
            et = elem.et;
            at = elem.at;
            tt = elem.tt;
            let = elem.let; // axes focus

            // Fragments are joined with and only when both sides are non-empty, so empty helper
            // results leave no dangling and.
            if(where.length() != 0
                && elem.where.length() != 0) {
                where += " and";
            }
            where += elem.where;

            // Move to a fresh element alias; after the loop, et equals the number of element
            // aliases to list in from.
            et++;

        }

        // Each table is listed once per alias index so every step joins its own copy; for example,
        // et 2, at 0 and tt -1 give elem_tab et0, elem_tab et1, attr_tab at0.
        String from = "";
        int i;
        for(i=0; i<et; i++)
        {
            if (i == 0)
                from = " elem_tab et"+i;
            else
                from += ", elem_tab et"+i;
        }
        for(i=0; i<=at; i++)
        {
            if (from.length() == 0)
                from = " attr_tab at"+i;
            else
                from += ", attr_tab at"+i;
        }
        for(i=0; i<=tt; i++)
        {
            if (from.length() == 0)
                from = " text_tab tt"+i;
            else
                from += ", text_tab tt"+i;
        }

        // Fixed columns: the document name looked up in did_tab by the focus DID, then the focus
        // DID, name and nid, which the printing loop reads by positions 3 and 4.
        String sel = "(select name from did_tab where did = "+focus_name+".did) DOC_NAME, "+focus_name+".did DOC_ID, "+focus_name+".name, "+focus_name+".nid";
        // Each alias from etstart+1 to focuset-1 adds name column t<i> and nid column p<i>; for
        // example, etstart -1 and focuset 2 add t0, p0, t1, p1.
        for (i=etstart+1;i<focuset;i++)
            sel+=", et"+Integer.toString(i)+".name t"+Integer.toString(i)+", et"+Integer.toString(i)+".nid p"+Integer.toString(i);
        String select = "";
        // distinct drops rows that differ only in unselected aliases, and ordering by DOC_ID
        // groups rows by document for the printing loop.
        if(where.length() > 0) {
            select = "select distinct " + sel + " from " +
            from + " where " + where;
        }
        else {
            select = "select distinct " + sel + " from " + from;
        }
        select += " order by DOC_ID, "+focus_name+".nid";

        // Preparation time in ms; t1 then marks the start of the connection timing.
        long t1 = System.currentTimeMillis();
        System.out.println("priprava dotazu (ms):"+(t1-t));
        if (newconn()!=0)
        {
            System.out.println("Cannot connect to DB"); 
            return;       
        }
        System.out.println();
        System.out.println();
        System.out.println("Takto vypada pripraveny dotaz:");
        System.out.println(select);
        System.out.println();
        System.out.println();
        System.out.println("Vysledek");
        // pocet counts printed rows and is reported even if the query fails.
        int pocet=0;
        try
        {   
            //Create Statement
            Statement stmt = conn.createStatement();
            // Connection time covers newconn and createStatement; resetting t1 makes the final
            // timing cover query execution and printing.
            t=System.currentTimeMillis();
            System.out.format("Spojeni s DB (s): %.3f\n",((double)(t-t1))/1000);
            t1=t;

            //Execute the select sql query.
            ResultSet rs = stmt.executeQuery(select);
            
            if (dbg) {
                System.out.println("etstart="+etstart);
            }
            // lastdid starts at -1 so the first row always shows its document name.
            int lastdid=-1;
            int did;
            int pnid=-2;
            String n="";
            String l="";
            String l2="";
            System.out.format("%-20s%-40s%s\n","doc_name","results","results by nid(node_ID)");
            System.out.println("------------------------------------------------------------------------");
            while (rs.next())
            {
                //print results
                did = rs.getInt("DOC_ID");
                // Rows arrive sorted by DOC_ID, so the name appears only on a document's first row
                // and is blank after that.
                if (did != lastdid)
                    n = rs.getString("DOC_NAME");
                else
                    n = "";
                lastdid = did;
                // l collects tag names and l2 node ids for this row's path.
                l="";
                l2="";
                // walk the path columns until the node id repeats
                for(i=etstart+1,pnid=-2;i<focuset && pnid!=rs.getInt("p"+Integer.toString(i));i++)
                {
                    // The path loop stops at the first column whose nid repeats the previous
                    // column's, dropping it and all later columns; pnid starting at -2 lets the
                    // first column through.
                    l+="/"+rs.getString("t"+Integer.toString(i));
                    l2+="/"+rs.getString("p"+Integer.toString(i));
                    pnid=rs.getInt("p"+Integer.toString(i));
                }
                // The hit itself, columns 3 and 4, always ends both paths, giving for example /a/b
                // and /0/4.
                l += "/" + rs.getString(3);
                l2 += "/" + rs.getString(4);
                System.out.format("%-20s%-40s%s\n",n,l,l2);
                pocet++;
            }
        }

        catch(Exception e)
        {
            // Connection or SQL errors are printed, and the summary below still runs.
            System.out.println(e);
        }

        System.out.println("------------------------------------------------------------------------");
        System.out.println("pocet hitu: "+pocet);
        // Query time in seconds from t1, covering execution and the printing of all rows.
        t=System.currentTimeMillis();
        System.out.format("cas dotazu (s): %.3f\n",((double)(t-t1))/1000);

        System.out.println("done, exiting");
        // The connection is closed only here, and the return value is ignored.
        closeconn(conn);
    }
}
