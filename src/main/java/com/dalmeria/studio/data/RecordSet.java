/*
 * Keeps an ordered list of Records and builds it from varargs, lists of maps or JSON arrays, with
 * sorting, position lookup, reversal and copying. It and Record build each other from JSON:
 * parseJSONArray decides per array between a RecordSet and a String array, and the JSONArray
 * constructor turns elements into Records. There are two sorts: a recursive quicksort over an
 * index range with an integer direction code, and a bubble sort with a boolean direction. merge,
 * set and reverse change the set in place and return it.
 */
package com.dalmeria.studio.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public  class RecordSet extends ArrayList<Record> {
	private static final long serialVersionUID = 1L;

	public RecordSet(){
		super();
	}

	public RecordSet(Record... records){
		super();
		for(Record r: records){
			this.add(r);
		}
	}

	/**
	 * Each map is re-put into a new Record, so the input's own objects are not kept in this set; a
	 * null list gives an empty set.
	 */
	public RecordSet(ArrayList<Record> in_data){
		super();
		if(in_data != null){
			for(HashMap<String,Object> entry : in_data){
				Record r = new Record(entry);
				this.add(r);
			}
		}
	}

	/**
	 * An element that is not a JSON object is logged and still added as an empty Record, so the
	 * size matches the array length.
	 */
	public RecordSet(JSONArray jsonArray){
		super();
		for( int i = 0; i < jsonArray.length(); i++ ) {
			Record row = new Record();
			try {
				row = new Record( jsonArray.getJSONObject(i) );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.add(row);
		}
	}

	/**
	 * The first element decides: an empty array or an object first gives a RecordSet, otherwise
	 * each element is read with getString into a String array; a JSON error is logged and null
	 * returned.
	 */
	public static Object parseJSONArray(JSONArray array){
		try {
			if (array.length() == 0 || array.get(0) instanceof JSONObject) {
				return new RecordSet(array);
			} else {
				ArrayList<String> l = new ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					l.add(array.getString(i));
				}
				return l.toArray(new String[0]);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	public RecordSet merge(RecordSet withRecordSet){
		for (Record elem : withRecordSet) {
			this.add(elem);
		}
		return this;
	}
	public RecordSet set(RecordSet withRecordSet){
		this.clear();
		return this.merge(withRecordSet);
	}

	public void debug(){
		for (Record elem : this) {
			elem.debug();
		}
	}
	public String toString(){
		return toString(0);
	}
	public String toString(int depth){
		String tabs = "";
		if(depth > 0)
			tabs = new String(new char[depth]).replace("\0", "\t");

		StringBuilder out = new StringBuilder(tabs+"RecordSet ["+this.size()+"]\n");
		for (Record elem : this) {
			out.append(tabs+"\t"+elem.toString(depth+1));
		}
		out.append("\n");
		return out.toString();
	}


	/**
	 * Sorts the whole range; an empty set returns at once inside the range form, despite the -1
	 * upper bound.
	 */
	public RecordSet sort(String colName,  String recordFormat,  int order){
		return this.sort(0, this.size()-1, colName, recordFormat, order);
	}

	// Quicksort on colName; order 1 sorts descending, anything else ascending
	public RecordSet sort(int lo0, int hi0, String colName, String id, int order){

		if(this.size() == 0)
			return this;

		// The partition scans inward around the middle record's value, e.g. lo 0 and hi 5 give mid
		// 2. Values are compared as numbers, and if a scan hits unparseable text it continues as a
		// string comparison from where lo and hi stopped. Order 0 and the default both sort
		// ascending, and missing fields compare as "".
		int lo = lo0;
		int hi = hi0;
		int mid = (hi - lo)/2 + lo;

		// The pivot value is captured once, so swaps that move the pivot record do not change it.
		Record RowMid = this.get(mid);
		String comparator =  RowMid.get(colName);

		while( lo <= hi ){
			switch(order){
				case 1:
					try{
						while ( (Double.parseDouble( this.get(lo).get(colName))) > (Double.parseDouble(comparator)) )
							++lo;
						while ( (Double.parseDouble( this.get(hi).get(colName))) < (Double.parseDouble(comparator)) )
							--hi;
					}catch(Exception e){
						while ( comparator.compareTo(this.get(lo).get(colName) )   < 0)
							++lo;
						while ( comparator.compareTo(this.get(hi).get(colName) )   > 0)
							--hi;
					}
					break;
				case 0:
					try{
						while ( (Double.parseDouble( this.get(lo).get(colName))) < (Double.parseDouble(comparator)) )
							++lo;
						while ( (Double.parseDouble( this.get(hi).get(colName))) > (Double.parseDouble(comparator)) )
							--hi;
					}catch(Exception e){
						while ( comparator.compareTo(this.get(lo).get(colName) )   > 0)
							++lo;
						while ( comparator.compareTo(this.get(hi).get(colName) )   < 0)
							--hi;
					}
					break;
				default:
					try{
						while ( (Double.parseDouble( this.get(lo).get(colName))) < (Double.parseDouble(comparator)) )
							++lo;
						while ( (Double.parseDouble( this.get(hi).get(colName))) > (Double.parseDouble(comparator)) )
							--hi;
					}catch(Exception e){
						while ( comparator.compareTo(this.get(lo).get(colName) )   > 0)
							++lo;
						while ( comparator.compareTo(this.get(hi).get(colName) )   < 0)
							--hi;
					}
					break;
			}

			// If the indexes have not crossed, swap
			if( lo <= hi ){
				Record auxlo = this.get(lo);
				this.set(lo, this.get(hi));
				this.set(hi, auxlo);
				// Stepping past both swapped slots keeps the scans moving even when both values
				// equal the pivot.
				lo++;
				hi--;
			}
		}
		// If the right index has not reached the left side of array
		// must now sort the left partition.
		if( lo0 < hi )
			this.sort( lo0, hi,  colName, id, order );
		// If the left index has not reached the right side of array
		// must now sort the right partition.
		if( lo < hi0 )
			this.sort( lo, hi0, colName, id, order );

		return this;
	}

	public RecordSet sort(String colName){
		return this.sort(colName,true);
	}

	/**
	 * Adjacent pairs are compared numerically when both parse and as text otherwise; the earlier
	 * record moves after the later one whenever as differs from "later is greater", e.g. [3,1]
	 * with as true becomes [1,3].
	 */
	public RecordSet sort(String colName, boolean as){
		int n = this.size();
		int i, j;
		for (i = 0; i < n; i++) {
			for (j = 1; j < (n - i); j++) {
				boolean swap = false;
				try{
					Object v0 = this.get(j).get(colName);
					Object v1 = this.get(j-1).get(colName);
					if(v1 != null && v0 != null){
						try {
							swap = Double.parseDouble(v0.toString()) > Double.parseDouble(v1.toString());
						}catch(Exception e) {
							swap = (v0.toString().compareTo(v1.toString()) > 0);
						}
						if (as != swap) {
							Record temp = this.get(j-1);
							this.remove(j-1);
							this.add(j, temp);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return this;
	}

	/**
	 * Records are matched by identity, not equals, so an equal copy is not found; null means
	 * absent.
	 */
	public Integer getIndexOf(Record myRecord){
		Integer index = null;
		for(int i = 0; i < this.size(); i++){
			if( this.get(i) ==  myRecord){
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * The record must be in the set: a null index from getIndexOf would be unboxed for the
	 * comparison.
	 */
	public boolean isLast(Record myRecord){
		return this.getIndexOf(myRecord) == this.size() - 1;
	}

	public boolean isFirst(Record myRecord){
		return this.getIndexOf(myRecord) == 0;
	}

	public RecordSet reverse(){

		// Rebuilds the set from clone, so it then holds copies of the records rather than the
		// originals, without their ImageRecord fields.
		RecordSet aux = clone();
		this.clear();
		for (int i = aux.size()-1; i >= 0; i--) {
			this.add(aux.get(i));
		}
		return this;
	}

	@Override
	public RecordSet clone() {
		RecordSet n = new RecordSet();
		for (Record r : this) {
			n.add((Record) r.clone());
		}
		return n;
	}

}
