/**
* Element dokumentu, jak ho Import vklada do elem_tab
*/
class elem {
	String tag_name;
	int did;
	int order;
	int size;
	int depth;
	int parent_id;
	int prev_id;
	int child_id;
	int first_attr_id;

	public elem(String t,int d,int o,int dp,int p,int pr){
		tag_name=t;
		did=d;
		order=o;
		depth=dp;
		parent_id=p;
		prev_id=pr;
		// -1 means none yet. The reader fills it when the first child arrives.
		child_id=-1;
		first_attr_id=-1;
	}
}
