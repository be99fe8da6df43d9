/*
 * Checks the hits that xQuery prints for plain paths and for each form of step, over the sample
 * documents imported once before the tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class xQueryTest
{
    @BeforeClass
    public static void load()
    {
        Run.out(() -> Import.main(new String[] {"samples"}));
    }

    static String run(String xpath)
    {
        // xQuery keeps its query parts and focus in static fields, which persist between calls in
        // one JVM, so each run first resets them to their starting values.
        xQuery.query.clear();
        xQuery.focus_name = "et0";
        xQuery.focuset = 0;
        xQuery.etstart = -1;
        return Run.out(() -> xQuery.main(new String[] {xpath}));
    }

    @Test
    public void printsHitsOfPath()
    {
        String out = run("/library/book/title");
        assertEquals("{a.xml=[4, 12], b.xml=[3]}", Run.hits(out));
        assertTrue(out, out.contains("/library/book/title                     /0/1/4"));
        assertTrue(out, out.contains("pocet hitu: 3"));
    }

    @Test
    public void stepForms()
    {
        assertEquals("{a.xml=[1, 10, 16], b.xml=[1]}", Run.hits(run("/library/*")));
        assertEquals("{a.xml=[2, 11], b.xml=[2]}", Run.hits(run("//book/@id")));
        assertEquals("{a.xml=[4], b.xml=[3]}", Run.hits(run("//title[text()='XML']")));
        // descendant::* matches elements only: attributes 2 and 3 and texts such as 5 are not
        // among the hits.
        assertEquals("{a.xml=[4, 6, 8, 12, 14], b.xml=[3, 5]}", Run.hits(run("//book/descendant::*")));
        assertEquals("{a.xml=[1, 10], b.xml=[1]}", Run.hits(run("//author/parent::book")));
    }
}
