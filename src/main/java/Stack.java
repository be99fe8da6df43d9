/**
* Polozka zasobniku uzlu dotazu (QueryNode) v algoritmu TwigStack;
* father_top je index vrcholu otcova zasobniku pri vlozeni, -1 zadny
*/
class Stack {
	String tag;
	int leftp;
	int rightp;
	int docId;
	int father_top;
	/**
	 * Node depth. solutions compares it for "/" steps and for a root that must be level 0.
	 */
	int lev;

	public Stack(String t,int l,int r,int d,int f,int lv){
		tag=t;
		leftp=l;
		rightp=r;
		docId=d;
		father_top=f;
		lev=lv;
	}
}
