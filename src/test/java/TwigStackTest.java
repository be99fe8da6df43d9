import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TwigStackTest
{
    @BeforeClass
    public static void load()
    {
        // Loads the samples folder once for all the tests in this class.
        Run.out(() -> Import.main(new String[] {"samples"}));
    }

    static String run(String twig)
    {
        return Run.out(() -> TwigStack.main(new String[] {twig}));
    }

    @Test
    public void printsHitsOfTwig()
    {
        String out = run("//book[author]/title");
        // The map is sorted by document name, and the nids are listed in output order.
        assertEquals("{a.xml=[4, 12], b.xml=[3]}", Run.hits(out));
        assertTrue(out, out.contains("pocet hitu: 3"));
    }

    @Test
    public void joinRules()
    {
        // rodic-potomek vedle predek-potomek, hodnota, shody ve dvou dokumentech
        assertEquals("{a.xml=[6, 8], b.xml=[5]}", Run.hits(run("//book[title[text()='XML']]//author")));
        // vetev, ktera v b.xml selze
        assertEquals("{a.xml=[4, 12]}", Run.hits(run("/library[magazine]/book/title")));
        // vetev s potomkem (.//) a hodnotou
        assertEquals("{b.xml=[3]}", Run.hits(run("//library[.//author[text()='Dan']]//title")));
        // rodic-potomek podle urovne; prvni krok po "/" je koren
        assertEquals("{}", Run.hits(run("//library/title")));
        // A first step after "/" must be the document root, and book never is.
        assertEquals("{}", Run.hits(run("/book")));
    }
}
