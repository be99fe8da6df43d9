/*
 * Loads every XML file in one directory into an embedded Derby database as node tables. main drops
 * and recreates the tables and the twig_main view through the shared static connection opened by
 * newconn. It lists the directory's .xml files and parses each with a SAX handler that collects
 * element, attribute and text records. Those records are inserted row by row under the file's list
 * index as document id, with periodic commits, before the file name is stored in did_tab. Indexes
 * are built after the last file, and per-file timings and a summary are printed on the console.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
* Importuje xml data do relacni DB
*
*/
public class Import
{
  /**
   * Shared by every database step in main; it is null until newconn succeeds, then stays open for
   * the whole run with auto-commit off.
   */
  static Connection conn;

  /**
   * Loads the embedded Derby driver so DriverManager can resolve the jdbc:derby URL, then opens
   * the database named there, with create=true making it if it does not exist. Returns 0 on
   * success and -1 after printing the exception. Auto-commit is switched off, so nothing written
   * is kept until a later conn.commit().
   */
  static int newconn() {
    try {
//------------------DERBY connection-----------------
      Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
      conn = DriverManager.getConnection("jdbc:derby:xmldb_xiss;create=true");         
      
      conn.setAutoCommit(false);
    }
    catch(Exception e) {
       System.out.println(e);
       return(-1);
    }
    return 0;
  }

  /**
  * Pomocna funkce -- inline IF
  */
  static String iif(boolean cond,int val1, String val2) {
    // Returns val2 when cond is true, else val1 as decimal text. The insert builders pass a "value
    // == -1" test and the literal null, so iif(true, -1, "null") yields SQL NULL and iif(false, 7,
    // "null") yields "7".
    String val = val2;
    if (!cond) val = Integer.toString(val1);
    return val;   
  }  

  
  //===========================MAIN===========================================
  /**
  * Funkce se vola s parametrem adresare, ktery obsahuje xml soubory
  */

   public static void main( String[] args ) {

     //=========================PROMENNE================================================
      //promenne SQL
      String dropstmt_0 = "drop table did_tab";
      // Drop statements for the previous run's view and tables; they fail when nothing exists yet,
      // and those failures are only printed.
      String dropstmt_1 = "drop table text_tab";
      String dropstmt_2 = "drop table attr_tab";
      String dropstmt_3 = "drop table elem_tab";
      String dropstmt_4 = "drop view twig_main";
      //
      String createstmt_0 = "create table did_tab (did INTeger NOT NULL, name varchar(128), PRIMARY KEY (did))";
      String createstmt_2 = "create table attr_tab (name varchar(128), did integer not null,  nid integer not null, size integer not null, depth integer, parent_id integer, prev_id integer, value varchar(32672))";
      // Each node kind gets its own table keyed by document id (did) and node number (nid). The
      // link columns hold node numbers within the same document, and SQL NULL marks a missing
      // link. The text_tab column called name stores the text value itself.
      String createstmt_3 = "create table elem_tab (name varchar(256), did integer not null, nid integer not null, size integer, depth integer, parent_id integer, prev_id integer, child_id integer, attr_id integer, PRIMARY KEY (did,nid))";
      String createstmt_1 = "create table text_tab ( did integer not null, nid integer not null, depth integer not null, parent_id integer, prev_id integer, name varchar(32672), PRIMARY KEY  (nid, did))";
      // Gives each element the interval [nid, nid+size], its tag, depth and the value of any text
      // node whose parent is that element; for nid 3 and size 4, leftp is 3 and rightp is 7.
      // Because of the outer join, an element without text gets one row with val NULL, and an
      // element with two text children gets two rows.
      String createstmt_4 = "create view twig_main (did, leftp, rightp, tag, level, val) as select e.did, e.nid, e.nid+e.size, e.name, e.depth, t.name from elem_tab e left outer join text_tab t on t.did = e.did and t.parent_id = e.nid";
  
      // Indexes are created only after every document is loaded; ind_text starts with parent_id,
      // the column the view's join matches on.
      String indstmt1 = "create index ind_text on text_tab (parent_id,did, nid)";    
      String indstmt2 = "create index ind_attr on attr_tab(did, nid)";    
      String indstmt3 = "create index ind_elem ON elem_tab (did, nid, size)";    

    //Pomocne promenne
    int docId;

   //cas celkove
     long startTime;
     long sq_startTime;

/***************************************************************************/
/*================================KODY===================================*/
//***************************************************************************
      if (args.length !=1 ) {
        System.out.println("Zadejte adresar obsahujici xml dokumenty (koncici na .xml)!");
        return;
      }
      //***************************************************************************
      //PARSOVANI VSTUPNICH PARAMETRU
      //***************************************************************************
      
      File f = new File(args[0]);
      // A path that is missing or is a plain file ends the run before any database work.
      if(f.exists()==false || f.isDirectory()==false){
        System.out.println("Zadejte adresar obsahujici xml dokumenty (koncici na .xml)!");
        return;
      }

      // startTime covers the whole run for the final total; drop_and_createTime covers only the
      // rebuild of the schema.
      startTime = System.currentTimeMillis();     
      long drop_and_createTime = System.currentTimeMillis();
/***************************************************************************/
/*=============================PREPARACE STRUKTURY TABULEK===============*/
//***************************************************************************

      try {
        System.out.print( "Drop starych tabulek");
        // Without a connection nothing below can run, so main returns at once.
        if(newconn() != 0 ) {
          System.out.println("Cannot connect to DB");
          return;
        }
       try {        
        PreparedStatement s;
        // The view is dropped first and in its own try, so failing to drop it (as on a first run)
        // does not stop the table drops.
        try {
          s = conn.prepareStatement(dropstmt_4);
          s.execute();
        }
        catch(Exception e) {
          System.out.println(e);
        };
        // One try for all four table drops: the first failing drop skips the ones after it, and
        // the error is only printed.
        try {
          s = conn.prepareStatement(dropstmt_0);
          s.execute();
          s = conn.prepareStatement(dropstmt_1);
          s.execute();
          s = conn.prepareStatement(dropstmt_2);
          s.execute();
          s = conn.prepareStatement(dropstmt_3);
          s.execute();
        }
        catch(Exception e) {
          System.out.println(e);
        };
            
        // The view is created last because it selects from elem_tab and text_tab; a failure here
        // skips the later statements, and the run still continues.
        try {
          s = conn.prepareStatement(createstmt_0);
          s.execute();
          s = conn.prepareStatement(createstmt_1);
          s.execute();
          s = conn.prepareStatement(createstmt_2);
          s.execute();
          s = conn.prepareStatement(createstmt_3);
          s.execute();
          s = conn.prepareStatement(createstmt_4);
          s.execute();
        }
        catch(Exception e) {
          System.out.println(e);
        };
        
     } catch(Exception e) {
          System.out.println(e);
      };

      System.out.println("   ........done");
      System.out.format("Doba dropingu a vytvareni novych tabulek(s): %.3f\n",((double)(System.currentTimeMillis() - drop_and_createTime))/1000);
      System.out.println();

/***************************************************************************/
/*============================ NACTENI XML NAZVU DOC Z ADRESARE DO POLE==== */
/***************************************************************************/

    String[] files = new File(args[0]).list(new FilenameFilter() {
        // Keeps names ending exactly in .xml or .XML; mixed case such as .Xml is left out. Each
        // name's array index becomes its document id, so ids follow the order File.list returns,
        // which that method does not guarantee.
        public boolean accept(File dir, String name) {
        return name.endsWith(".xml") || name.endsWith(".XML");
      }
    });


/***************************************************************************/
/*========================= PARSE DOCS TO DB=================================*/
/***************************************************************************/

    XMLReader p;
    int failed_docs = 0;
    // One Xerces SAX parser is reused for every document; external DTD loading and validation are
    // turned off, so documents are parsed without fetching or checking a DTD.
    p = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");    
    
    //turn off loading of external DTD on Xerces
    p.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
    //turn off validation
    p.setFeature("http://xml.org/sax/features/validation",false);

    //statistics:
    int elems = 0; 
    // Running totals for the summary: kbytes_cnt grows by the file size in bytes once a document
    // parses and is divided by 1024 only when printed. elems, attrs and texts grow once that
    // kind's rows are inserted.
    int attrs = 0; 
    int texts = 0; 
    int kbytes_cnt = 0; 

    // The header widths match the per-document format calls below, which end each column with a
    // bar.
    System.out.format("%-30s%10s%17s%17s%17s%8s%10s\n","document","parsing(s)","elems(cnt,s)","attrs(cnt,s)","texts(cnt,s)","doc(s)","total(s)");
    System.out.println("-------------------------------------------------------------------------------------------------------------");

    // Each document is handled in its own try, so a parse, I/O or SQL error counts it as failed
    // and the loop moves to the next id.
    for(docId=0; docId<files.length; ++docId) {
      try {
        sq_startTime = System.currentTimeMillis();
        long doc_startTime = sq_startTime;
        // A fresh handler per document receives docId before parsing; after parse returns, it
        // holds the elems, attrs and texts lists read below.
        XML_SAX_READER handler = new XML_SAX_READER();
        handler.set_doc_id(docId);
        System.out.format("%-30s",files[docId]);

        p.setContentHandler(handler);
        p.setErrorHandler(handler);
        // The file is read from args[0]/name, and its length is added to kbytes_cnt only after
        // parse returns without error.
        FileInputStream r = new FileInputStream(args[0]+"/" + files[docId]);
        p.parse(new InputSource(r));
        kbytes_cnt += (int)(new File(args[0]+"/" + files[docId]).length());
        long parse_time = System.currentTimeMillis() - sq_startTime;
        System.out.format("%9.3f|",(double)parse_time/1000);
        sq_startTime = System.currentTimeMillis();
        

          PreparedStatement s;
        // One insert per element: the tag name is bound as parameter 1, and the numeric columns
        // are written into the SQL text in elem_tab's column order, with order stored as nid. A -1
        // in the parent, previous, child or attribute link becomes NULL through iif.
        for(int c=0; c<handler.elems.size(); c++) {
          elem e = (elem) handler.elems.get(c);
          s = conn.prepareStatement("insert into elem_tab values (?,"+e.did+","+e.order+","+e.size+","+e.depth+","+iif(e.parent_id==-1,e.parent_id,"null")+","+iif(e.prev_id==-1,e.prev_id,"null")+","+iif(e.child_id==-1,e.child_id,"null")+","+iif( e.first_attr_id == -1, e.first_attr_id,"null")+")");
          s.setString(1, String.valueOf(e.tag_name));
          s.execute();
          // Commits when c is 0, 1000, 2000 and so on; with 2500 elements that is three commits
          // inside the loop plus the one after it.
          if(c%1000==0) {
            conn.commit();
          }
        }
        conn.commit();
        parse_time = System.currentTimeMillis() - sq_startTime;
        System.out.format("%7d%9.3f|",handler.elems.size(),(double)parse_time/1000);
        sq_startTime = System.currentTimeMillis();
        elems += handler.elems.size();
        
        for(int c=0; c<handler.attrs.size(); c++) {        
          attr a = (attr) handler.attrs.get(c);
            // Same pattern for attributes, but name and value are both bound, so only the numbers
            // are written into the SQL text.
            s = conn.prepareStatement("insert into attr_tab values (?,"+a.did+","+a.order+","+a.size+","+a.depth+","+iif(a.parent_id==-1,a.parent_id,"null")+","+iif(a.prev_id==-1,a.prev_id,"null")+",?)");
            s.setString(1, String.valueOf(a.name));
            s.setString(2, String.valueOf(a.value));
          s.execute();
          if(c%1000==0) {
          	conn.commit();
          }
        }
        conn.commit();
        parse_time = System.currentTimeMillis() - sq_startTime;
        System.out.format("%7d%9.3f|",handler.attrs.size(),(double)parse_time/1000);
        sq_startTime = System.currentTimeMillis();
        attrs += handler.attrs.size();
        
        for(int c=0; c<handler.texts.size(); c++) {        
          text t = (text) handler.texts.get(c);
          // Text rows start with did and carry the text as the last, bound value, which lands in
          // text_tab's column called name. This loop has no final commit of its own, so rows after
          // the last multiple of 1000 are committed together with the did_tab insert below.
          s = conn.prepareStatement("insert into text_tab values (" + t.did + ","+t.order+","+t.depth+","+iif(t.parent_id==-1,t.parent_id,"null")+","+iif(t.prev_id==-1,t.prev_id,"null")+",?)");
          s.setString(1, String.valueOf(t.value));
          s.execute();
          if(c%1000 == 0) conn.commit();
        }
        texts += handler.texts.size();
        parse_time = System.currentTimeMillis() - sq_startTime;
        System.out.format("%7d%9.3f|",handler.texts.size(),(double)parse_time/1000);
        sq_startTime = System.currentTimeMillis();
        
        // The document row is written last, so a did_tab entry exists only for a document whose
        // element, attribute and text inserts all ran without error.
        s = conn.prepareStatement("insert into did_tab values ("+(docId)+",?)");
        s.setString(1, files[docId]);
        s.execute();
        conn.commit();
        parse_time = System.currentTimeMillis() - sq_startTime;
        System.out.format("%7.3f|",(double)parse_time/1000);
        // Total for the document, measured from doc_startTime and covering the parse and all
        // inserts.
        parse_time = System.currentTimeMillis() - doc_startTime;
        System.out.format("%9.3f|\n",(double)parse_time/1000);
      }
      catch (SAXException  e) {
        System.out.println("XML Parsing Error: "+e);
        failed_docs += 1;   
      }
      catch (IOException e) {
        System.out.println("File I/O Error: "+e);
        failed_docs += 1;   
      }
      catch (Exception se) {
        // Any other failure, such as an SQLException from an insert, is counted the same way.
        System.out.println(se);
        failed_docs += 1;   
      }
    }

/***************************************************************************/
/********************************INDEXY*************************************/
/***************************************************************************/

      System.out.print( "Creating indexes.....");
      // The three indexes are built once after all documents. One try covers them, so a failure
      // skips the remaining ones and the commit.
      long indexTime = System.currentTimeMillis();
      try {        
        PreparedStatement s;
        
        s = conn.prepareStatement(indstmt1);
        s.execute();
       
        s = conn.prepareStatement(indstmt2);
        s.execute();
            
        s = conn.prepareStatement(indstmt3);
        s.execute();
        conn.commit();
          
     } catch(Exception e) {
          System.out.println(e);
     };

      System.out.println("-------------------------------------------------------------------------------------------------------------");
      System.out.println();
      System.out.println("----------------------------Summary----------------------------");
      // files.length counts every listed document, failed ones included, so the line reads
      // total/failed.
      System.out.println("Pocet zpracovanych/chybnych dokumentu: " + files.length + "/"+failed_docs);
      System.out.println("Pocet zpracovanych KB: " + kbytes_cnt/1024);
      System.out.println("Pocet elementu: " + elems);
      System.out.println("Pocet atributu: " + attrs);
      System.out.println("Pocet textu: " + texts);
        
      long endTime = System.currentTimeMillis();
      System.out.format("Doba vytvareni indexu (s): %.3f\n",((double)(System.currentTimeMillis() - indexTime))/1000);
      System.out.format("Celkem (s): %.3f\n",((double)(endTime - startTime))/1000);
      System.out.println("done, exiting");
      return;
      } catch(Exception e) {
        // Reached for failures outside the per-document and per-step handlers, such as creating or
        // configuring the SAX parser.
        System.out.println(e);
        return;
      }
  }
}
