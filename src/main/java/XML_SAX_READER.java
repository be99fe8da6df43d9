import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
* SAX handler pro Import: cisluje elementy, atributy a texty dokumentu
* jednim citacem v poradi dokumentu a sklada je do seznamu elems, attrs, texts
*/
public class XML_SAX_READER extends DefaultHandler {
	Vector elems = new Vector();
	Vector attrs = new Vector();
	Vector texts = new Vector();

	int doc_id;
	int order = 0;
	Vector open = new Vector();	// otevrene elementy, koren prvni
	Vector last = new Vector();	// posledni potomek (element nebo text) otevrenych elementu, -1 zadny
	StringBuffer chars = new StringBuffer();	// znaky mezi dvema tagy

	public void set_doc_id(int id){
		doc_id = id;
	}

	// prida potomka otevrenemu elementu, vraci jeho predchoziho sourozence
	int add_child(int id){
		if(open.size()==0) return -1;
		elem p = (elem)open.lastElement();
		if(p.child_id==-1) p.child_id = id;
		// The top of last holds the open element's previous child. The new id replaces it.
		int prev = ((Integer)last.lastElement()).intValue();
		last.set(last.size()-1, Integer.valueOf(id));
		return prev;
	}

	// text mezi dvema tagy je uzel, neni-li jen z mezer
	void flush_text(){
		// Whitespace-only text becomes no node, but the buffer is still cleared.
		if(open.size()>0 && chars.toString().trim().length()>0){
			elem p = (elem)open.lastElement();
			int id = order++;
			texts.add(new text(chars.toString(),doc_id,id,p.depth+1,p.order,add_child(id)));
		}
		chars.setLength(0);
	}

	public void startElement(String uri, String localName, String qName, Attributes atts){
		// Text before this tag belongs to the open element, so it is numbered before the new
		// element.
		flush_text();
		int id = order++;
		int parent = open.size()==0 ? -1 : ((elem)open.lastElement()).order;
		elem e = new elem(qName,doc_id,id,open.size(),parent,add_child(id));
		elems.add(e);
		for(int i=0;i<atts.getLength();i++){
			// Attributes take the numbers right after their element and are chained by prev_id,
			// e.g. element 1 gets attributes 2 and 3.
			if(i==0) e.first_attr_id = order;
			attrs.add(new attr(atts.getQName(i),atts.getValue(i),doc_id,order,e.depth+1,id,i==0 ? -1 : order-1));
			order++;
		}
		open.add(e);
		last.add(Integer.valueOf(-1));
	}

	public void characters(char[] ch, int start, int length){
		chars.append(ch,start,length);
	}

	public void endElement(String uri, String localName, String qName){
		flush_text();
		elem e = (elem)open.remove(open.size()-1);
		last.remove(last.size()-1);
		// Counts everything numbered inside the element. For example, element 1 with size 8 spans
		// numbers 2 to 9.
		e.size = order - e.order - 1;
	}
}
