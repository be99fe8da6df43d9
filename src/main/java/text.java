/**
* Textovy uzel elementu, jak ho Import vklada do text_tab
*/
class text {
	String value;
	int did;
	int order;
	int depth;
	/**
	 * This is the order of the enclosing element, not a depth or an index.
	 */
	int parent_id;
	int prev_id;

	public text(String v,int d,int o,int dp,int p,int pr){
		value=v;
		did=d;
		order=o;
		depth=dp;
		parent_id=p;
		prev_id=pr;
	}
}
