/**
 * Pairs an operator string with an element name, stored exactly as given.
 */
class Query {
	String op;
	String elem;
	
	public Query(String o,String e){
		op=o;
		elem=e;
	}
}
