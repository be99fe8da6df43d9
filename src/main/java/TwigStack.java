/*
 * Evaluates a twig query over the stored documents and prints each distinct element matched by the
 * last step of the main path. path turns the query string into a tree of QueryNode objects held in
 * nodes. The main loop then repeatedly asks getNext which node's current element to handle next,
 * and keeps the per-node stacks consistent with cleanStack, push and pop. At every leaf it records
 * root-to-leaf path solutions in paths. merge joins those per-leaf solutions into whole matches,
 * and the focus entries of the matches are deduplicated, sorted and printed with their document
 * names.
 */
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
* Holisticky twig join TwigStack (Bruno, Koudas, Srivastava, SIGMOD 2002) nad twig_main
*/
public class TwigStack
{
    /**
     * A node's index here is its slot in every solution array, and element 0 is the twig root,
     * because path adds each node before the nodes built under it.
     */
    static Vector nodes;  // uzly dotazu, otec pred synem
    /**
     * Each entry is its own clone, with null in the slots of nodes that are not on that
     * root-to-leaf path.
     */
    static Vector paths;  // reseni cest: pole polozek zasobniku indexovane poradim uzlu v nodes

    // pozice (did, leftp) proudu uzlu, konec proudu za vsemi
    static long nextL(QueryNode q)
    {
        // Putting the document id in the high 32 bits orders positions by document first, then by
        // left position; e.g. document 2, leftp 5 gives (2<<32)+5 = 8589934597, and a finished
        // stream sorts after everything.
        return q.eof() ? Long.MAX_VALUE : ((long)q.act_docId << 32) + q.nextL;
    }

    /**
     * Same packing with the right end, so nextR(q) < nextL(c) means q's current element ends
     * before c's starts and cannot contain it.
     */
    static long nextR(QueryNode q)
    {
        return q.eof() ? Long.MAX_VALUE : ((long)q.act_docId << 32) + q.act_rightp;
    }

    // vsechny listy podstromu jsou na konci proudu
    static boolean end(QueryNode q)
    {
        if (q.isLeaf())
            return q.eof();
        // An inner node counts as finished once every leaf below it is, regardless of its own
        // stream.
        for (int i = 0; i < q.children.size(); i++)
            if (!end((QueryNode)q.children.get(i)))
                return false;
        return true;
    }

    /**
     * Callers pass only nodes for which end is false, so at least one child is not skipped and
     * nmin and nmax are set before they are compared.
     */
    static QueryNode getNext(QueryNode q)
    {
        if (q.isLeaf())
            return q;
        QueryNode nmin = null, nmax = null;
        for (int i = 0; i < q.children.size(); i++)
        {
            QueryNode qi = (QueryNode)q.children.get(i);
            if (end(qi))
                continue; // vetev uz nema dalsi prvky, jeji reseni cest jsou hotova
            QueryNode ni = getNext(qi);
            // A child subtree whose own streams are not aligned yet takes precedence, and its
            // answer is passed straight up.
            if (ni != qi)
                return ni;
            if (nmin == null || nextL(qi) < nextL(nmin))
                nmin = qi;
            if (nmax == null || nextL(qi) > nextL(nmax))
                nmax = qi;
        }
        // Elements of q that end before the furthest child starts cannot contain the current
        // element of every child, so they are skipped.
        while (nextR(q) < nextL(nmax))
            q.advance();
        // q is handled first if its element starts before all children's; otherwise the earliest
        // child goes first.
        if (nextL(q) < nextL(nmin))
            return q;
        return nmin;
    }

    // odstrani ze zasobniku q polozky, ktere neobsahuji aktualni prvek uzlu x
    static void cleanStack(QueryNode q, QueryNode x)
    {
        // Only the top is tested, so popping stops at the first entry in x's document whose right
        // end reaches x's left position.
        while (!q.empty() && (q.StackTopDocId() != x.act_docId || q.StackTopR() < x.act_leftp))
            q.pop();
    }

    // reseni cest od polozky i zasobniku q ke koreni; rodic-potomek a koren dokumentu podle urovne
    static void solutions(QueryNode q, int i, Stack[] sol)
    {
        Stack s = (Stack)q.stack.get(i);
        // sol is shared down the recursion and each call overwrites its own node's slot, so the
        // slots of the current path are correct when the root clones the array.
        sol[nodes.indexOf(q)] = s;
        if (q.isRoot())
        {
            // With "/" before the first step the root entry must be at level 0, the document root;
            // with "//" any level is accepted.
            if (!q.rel_type || s.lev == 0)
                paths.add(sol.clone());
            return;
        }
        // Only father entries up to father_top were on the father's stack when this entry was
        // pushed, so only they can be its ancestors; "/" also requires the father to be exactly
        // one level up.
        for (int j = 0; j <= s.father_top; j++)
            if (!q.rel_type || ((Stack)q.father.stack.get(j)).lev + 1 == s.lev)
                solutions(q.father, j, sol);
    }

    // spoji reseni cest vsech listu do celych twig shod
    static Vector merge()
    {
        Vector matches = new Vector();
        // Starts from one empty match and joins in one leaf's path solutions at a time, keeping a
        // combination only where slots filled on both sides agree on document and left position;
        // e.g. for //book[author]/title an author path (book 1, author 6) joins a title path (book
        // 1, title 4) but not one with book 10.
        matches.add(new Stack[nodes.size()]);
        for (int l = 0; l < nodes.size(); l++)
        {
            if (!((QueryNode)nodes.get(l)).isLeaf())
                continue;
            Vector joined = new Vector();
            for (int m = 0; m < matches.size(); m++)
                for (int p = 0; p < paths.size(); p++)
                {
                    Stack[] a = (Stack[])matches.get(m), b = (Stack[])paths.get(p);
                    if (b[l] == null)
                        continue;
                    Stack[] c = (Stack[])a.clone();
                    boolean ok = true;
                    for (int k = 0; k < c.length; k++)
                        if (c[k] == null)
                            c[k] = b[k];
                        else if (b[k] != null && (c[k].docId != b[k].docId || c[k].leftp != b[k].leftp))
                            ok = false;
                    if (ok)
                        joined.add(c);
                }
            // A leaf with no path solutions leaves joined empty, so no match survives.
            matches = joined;
        }
        return matches;
    }

    // postavi uzly dotazu z cesty p pod otcem q, vraci posledni krok cesty
    static QueryNode path(String p, QueryNode q)
    {
        // rt keeps the value set by the last separator, so a query that starts without a slash
        // gets ancestor-descendant for its first step.
        boolean rt = false;
        int i = 0;
        while (i < p.length())
        {
            // "/" rodic-potomek, "//" predek-potomek
            if (p.startsWith("//", i))
            {
                rt = false;
                i += 2;
            }
            else if (p.startsWith("/", i))
            {
                rt = true;
                i++;
            }
            int j = i;
            while (j < p.length() && p.charAt(j) != '/' && p.charAt(j) != '[')
                j++;
            String tag = p.substring(i, j).trim();
            String val = "";
            Vector branches = new Vector();
            while (j < p.length() && p.charAt(j) == '[')
            {
                // Brackets are matched by depth, so a nested predicate such as
                // [title[text()='XML']] stays in one branch string.
                int k = j, depth = 0;
                do
                {
                    if (p.charAt(k) == '[')
                        depth++;
                    else if (p.charAt(k) == ']')
                        depth--;
                    k++;
                } while (depth > 0 && k < p.length());
                String pred = p.substring(j + 1, k - 1).trim();
                // A text() predicate becomes the node value; any other predicate becomes a child
                // branch, "author" as "/author" (parent-child) and ".//author" as "//author"
                // (ancestor-descendant).
                if (pred.startsWith("text()"))
                    val = Elem.text_value(pred);
                else
                    branches.add(pred.startsWith(".//") ? pred.substring(1) : "/" + pred);
                j = k;
            }
            // The node is added to nodes before its branch nodes are built, which keeps fathers
            // ahead of sons.
            q = new QueryNode(tag, val, rt, q, xQuery.conn);
            nodes.add(q);
            if (!q.isRoot())
                q.father.children.add(q);
            for (int k = 0; k < branches.size(); k++)
                path((String)branches.get(k), q);
            i = j;
        }
        // Returns the last main-path step, the focus; e.g. //book[author]/title builds book,
        // author and title and returns title.
        return q;
    }

    public static void main(String[] args)
    {
        if (args.length != 1)
        {
            System.out.println("Zadejte twig dotaz (v uvozovkach)");
            return;
        }
        if (xQuery.newconn() != 0)
        {
            System.out.println("Cannot connect to DB");
            return;
        }
        nodes = new Vector();
        paths = new Vector();
        int pocet = 0;
        try
        {
            QueryNode focus = path(args[0].trim(), null);
            focus.focus = true;
            QueryNode root = (QueryNode)nodes.get(0);
            while (!end(root))
            {
                // Each round handles one element of the chosen node, pushing it only if an entry
                // of the father's stack still contains it and skipping it with advance otherwise.
                QueryNode q = getNext(root);
                if (!q.isRoot())
                    cleanStack(q.father, q);
                if (q.isRoot() || !q.father.empty())
                {
                    cleanStack(q, q);
                    q.push();
                    if (q.isLeaf())
                    {
                        // A leaf entry yields its path solutions at once and is then popped, since
                        // no query node lies below a leaf to need it.
                        solutions(q, q.stack.size() - 1, new Stack[nodes.size()]);
                        q.pop();
                    }
                }
                else
                    q.advance();
            }

            // ruzne shody fokusu v poradi dokumentu
            TreeMap hits = new TreeMap();
            Vector matches = merge();
            for (int m = 0; m < matches.size(); m++)
            {
                Stack s = ((Stack[])matches.get(m))[nodes.indexOf(focus)];
                // Keying by document and left position drops the same focus element repeated
                // across matches and orders the hits as in the documents.
                hits.put(Long.valueOf(((long)s.docId << 32) + s.leftp), s);
            }

            PreparedStatement doc = xQuery.conn.prepareStatement("select name from did_tab where did = ?");
            int lastdid = -1;
            System.out.format("%-20s%-40s%s\n","doc_name","results","results by nid(node_ID)");
            System.out.println("------------------------------------------------------------------------");
            for (Iterator it = hits.values().iterator(); it.hasNext(); )
            {
                Stack s = (Stack)it.next();
                String n = "";
                // The document name is looked up and printed only on the first hit of each
                // document; later rows leave that column blank.
                if (s.docId != lastdid)
                {
                    doc.setInt(1, s.docId);
                    ResultSet rs = doc.executeQuery();
                    if (rs.next())
                        n = rs.getString(1);
                    rs.close();
                }
                lastdid = s.docId;
                System.out.format("%-20s%-40s%s\n", n, "/" + s.tag, "/" + s.leftp);
                pocet++;
            }
        }
        catch (Exception e)
        {
            // Any failure ends the search, but the number of hits printed so far and the closing
            // of the connection still follow.
            System.out.println(e);
        }
        System.out.println("------------------------------------------------------------------------");
        System.out.println("pocet hitu: " + pocet);
        xQuery.closeconn(xQuery.conn);
    }
}
