/*
 * One node of a query tree evaluated over the twig_main view. The constructor runs a query for
 * elements matching elem and val, ordered by document and left position, and loads the first row
 * into the act_ fields. advance steps the cursor, and eof reports when it is used up. push copies
 * the current row onto this node's stack, linked to the top of the father's stack, then advances;
 * pop and the StackTop getters read that stack back. children and father link nodes into a tree
 * whose root has no father.
 */
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

class QueryNode {
	String elem;
	String val;
	/**
	 * Child nodes of this query node; isLeaf is true when the vector is empty.
	 */
	Vector children;
	Boolean rel_type;
	QueryNode father;
	/**
	 * Rows of twig_main matching elem and val, ordered by did then leftp, readable forward only.
	 */
	ResultSet stream;
	Boolean focus;
	Statement stmt;
	/**
	 * Stack entries with the newest last; each records a consumed row plus the index of the
	 * father's top entry at that moment.
	 */
	Vector stack;
	int act_docId;
	int act_leftp;
	int act_rightp;
	String act_tag;
	int act_lev;
	/**
	 * Left position of the current row, or -2 once the stream has no current row; eof tests only
	 * this value.
	 */
	int nextL;
	
	public Boolean empty(){
		if(stack.size()==0) return true;
		return false;
	}
	
	/**
	 * Removes and returns the newest entry; callers check empty first, since on an empty stack
	 * get(-1) throws.
	 */
	public Stack pop(){		
		Stack s = (Stack)stack.get(stack.size()-1);
		stack.remove(stack.size()-1);
		return s;
	}
	
	/**
	 * Pushes the current row and then advances, so the same row is not pushed twice. father_top is
	 * the index of the father's newest entry, or -1 when this node is the root or the father's
	 * stack is empty; a father holding three entries gives 2.
	 */
	public void push(){
		int father_top;
		if(isRoot() || father.stack.size()<=0){
			father_top = -1;
		}else{
			father_top = father.stack.size()-1;
		}
		Stack s = new Stack(act_tag,act_leftp,act_rightp,act_docId,father_top,act_lev);
		stack.add(s);		
		this.advance();					
	}
	
	/**
	 * The StackTop getters read the newest entry without removing it and return -2 when the stack
	 * is empty.
	 */
	public int StackTopDocId(){
		Stack s = null;
		if(stack.size()>0){
			s = (Stack)(stack.get(stack.size()-1));
			return s.docId;
		}
		return -2;
	}
	
	public int StackTopL(){
		Stack s = null;
		if(stack.size()>0){
			s = (Stack)(stack.get(stack.size()-1));
			return s.leftp;
		}
		return -2;
	}
	
	public int StackTopLevel(){
		Stack s = null;
		if(stack.size()>0){
			s = (Stack)(stack.get(stack.size()-1));
			return s.lev;
		}
		return -2;
	}
		
	public int StackTopR(){
		Stack s = null;
		if(stack.size()>0){
			s = (Stack)(stack.get(stack.size()-1));
			return s.rightp;
		}
		return -2;
	}
	
	/**
	 * nextL is reset to -2 before stepping, so it stays -2 both past the last row and when next()
	 * throws, and eof then reports true. The act_ fields keep the previous row's values after the
	 * end.
	 */
	public void advance(){
		try{
			if(xQuery.dbg)System.out.println("----advance "+elem+", actualL="+stream.getInt(2));
			nextL = -2;
			if(stream.next()) {
				act_docId = stream.getInt(1);
				act_leftp = stream.getInt(2);
				act_rightp = stream.getInt(3);
				act_tag = stream.getString(4);
				act_lev = stream.getInt(5);
				nextL = stream.getInt(2);
			}
		}catch(Exception e){System.out.println(e);}

	}
	
	public Vector getChildren(){
		return children;
	}
	

	public Boolean isLeaf(){
		if(children.size() == 0) return true;
		return false;
	}
	
	public Boolean isRoot(){
		if(father == null) return true;
		return false;
	}
	
	public QueryNode getFather(){
		return father;
	}
	
	public Boolean eof(){
		if(nextL == -2) return true;
		else return false;
	}
	
	/**
	 * Opens its own statement on c. elem "*" matches any tag, otherwise tag must equal elem; an
	 * empty val adds no value test, val "*" needs a non-NULL text value, and any other val must
	 * equal it. Single quotes are doubled inside literals, so O'Neil becomes 'O''Neil'. The first
	 * row is loaded at once, so push or eof can be used right after construction.
	 */
	public QueryNode(String e,String v,Boolean rt,QueryNode f,Connection c){
		elem = e;
		val = v;
		children = new Vector();
		stack = new Vector();
		rel_type = rt;
		father = f;		
		nextL = -2;
		act_docId = -1;
		act_leftp = -1;
		act_rightp = -1;
		act_lev = -1;
		act_tag = "";
		focus = false;
		try {
			
			stmt = c.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			if(xQuery.dbg)System.out.println("---------Create QN: qn="+elem+"-------------------");
			if(elem.compareTo("*")==0){
				if(xQuery.dbg)System.out.println("1. elem=*, val="+val);
				if(val.length()==0){
					stream = stmt.executeQuery("select did, leftp, rightp, tag, level from twig_main order by did, leftp");
				}else if(val.compareTo("*")==0){
					stream = stmt.executeQuery("select did, leftp, rightp, tag, level from twig_main where val is not null order by did, leftp");
				}else{
					stream = stmt.executeQuery("select did, leftp, rightp, tag, level from twig_main where val = '"+val.replace("'","''")+"' order by did, leftp");
				}								
			}else{
				if(xQuery.dbg)System.out.println("2. elem= "+elem+", val="+val);
				if(val.length()==0){
					stream = stmt.executeQuery("select did, leftp, rightp, tag, level from twig_main where tag = '"+elem.replace("'","''")+"' order by did, leftp");
				}else if(val.compareTo("*")==0){
					stream = stmt.executeQuery("select did, leftp, rightp, tag, level from twig_main where tag = '"+elem.replace("'","''")+"' and val is not null order by did, leftp");
				}else{
					stream = stmt.executeQuery("select did, leftp, rightp, tag, level from twig_main where tag = '"+elem.replace("'","''")+"' and val = '"+val.replace("'","''")+"' order by did, leftp");
				}
			}
			if(stream.next()){
				if(xQuery.dbg)System.out.println("qn="+elem+", nextL="+stream.getInt(2));
				nextL = stream.getInt(2);
				act_docId = stream.getInt(1);
				act_leftp = stream.getInt(2);
				act_rightp = stream.getInt(3);
				act_tag = stream.getString(4);
				act_lev = stream.getInt(5);
			}
			if(xQuery.dbg)System.out.println("nextL after="+nextL+", elem="+act_tag);
		}catch(Exception ex){
			System.out.println(ex);
		}
	}
}
