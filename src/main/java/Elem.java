/**
* Jeden krok XPath dotazu: jeho podminky (where) a nejvyssi pouzite aliasy tabulek
*/
public class Elem
{
    /**
     * Each call joins a new condition with " and", but only when both the existing text and the
     * new condition are non-empty, so no " and" is left dangling.
     */
    String where = "";
    int et, at, tt;
    int let; // alias elementu, na ktery navazuje dalsi krok

    // prida podminku, spojka " and"
    void add(String s)
    {
        if (where.length() != 0 && s.length() != 0)
            where += " and";
        where += s;
    }

    // hodnota predikatu text()='hodnota', "*" pro text() bez hodnoty
    static String text_value(String pred)
    {
        int eq = pred.indexOf('=');
        // Without '=' the value is "*", so a bare [text()] matches any text child.
        String value = eq < 0 ? "*" : pred.substring(eq + 1).trim();
        // A quoted value loses its first and last character, e.g. 'XML' gives XML.
        if (value.startsWith("'") || value.startsWith("\""))
            value = value.substring(1, value.length() - 1);
        return value;
    }

    /**
    * Krok: jmeno nebo *, osa::jmeno, @jmeno nebo @*, na elementu predikat [text()='hodnota'] nebo [text()]
    */
    public Elem parse_elem(String step, int et, int at, int tt)
    {
        this.et = et;
        this.at = at;
        this.tt = tt;
        let = et;
        String name = step.trim();
        String value = null;
        int b = name.indexOf('[');
        if (b >= 0)
        {
            value = text_value(name.substring(b + 1, name.lastIndexOf(']')).trim());
            name = name.substring(0, b).trim();
        }

        if (name.indexOf('@') == 0)
        {
            // atribut elementu predchoziho kroku, alias elementu se nepouziva
            this.at = at + 1;
            // The step points back to the previous step's element, so the next step continues from
            // it, e.g. et 3 gives et and let 2.
            this.et = let = et - 1;
            add(xQuery.get_where_at("NAME", this.at, et - 1, name.substring(1)));
            add(xQuery.get_where_at("CHILD", this.at, et - 1, ""));
            add(xQuery.get_where_at("DOCUMENT", this.at, et - 1, ""));
            xQuery.focus_name = "at" + this.at;
            xQuery.focuset = et;
            return this;
        }

        int axis = name.indexOf("::");
        if (axis >= 0)
        {
            // osa mezi timto elementem a elementem predchoziho kroku
            add(xQuery.get_where_et(name.substring(0, axis).trim().toUpperCase(), et, "", et - 1));
            name = name.substring(axis + 2).trim();
        }
        add(xQuery.get_where_et("NAME", et, name, et - 1));

        if (value != null)
        {
            // textovy potomek elementu
            this.tt = tt + 1;
            add(xQuery.get_where_tt("NAME", this.tt, et, value));
            add(xQuery.get_where_tt("CHILD", this.tt, et, ""));
            add(xQuery.get_where_tt("DOCUMENT", this.tt, et, ""));
        }
        xQuery.focus_name = "et" + et;
        xQuery.focuset = et;
        return this;
    }
}
