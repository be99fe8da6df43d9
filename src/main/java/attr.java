/**
* Atribut elementu, jak ho Import vklada do attr_tab
*/
class attr {
	String name;
	String value;
	int did;
	int order;
	/**
	 * Not set by the constructor, so it stays 0, as the import test expects.
	 */
	int size;
	int depth;
	int parent_id;
	int prev_id;

	public attr(String n,String v,int d,int o,int dp,int p,int pr){
		name=n;
		value=v;
		did=d;
		order=o;
		depth=dp;
		parent_id=p;
		prev_id=pr;
	}
}
