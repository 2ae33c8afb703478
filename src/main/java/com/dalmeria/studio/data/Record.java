/*
 * Holds string-keyed field values in insertion order and reads them back leniently as text,
 * numbers, booleans, nested Records or RecordSets. It can be built from a map, from alternating
 * key/value arguments, or from a JSONObject. JSON input is converted recursively: parseJSONObject
 * turns nested objects into Records and hands arrays to RecordSet.parseJSONArray, which builds
 * Records in turn. The numeric getters start from get, which turns a missing or null field into
 * "". On a failed conversion they log a dump through debug and fall back to a default. The HTML,
 * style and date helpers rewrite the field in place and also return the new value.
 */
package com.dalmeria.studio.data;

import android.text.Html;
import android.util.Log;

import com.dalmeria.studio.Global;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes","unchecked","serial"})
public  class Record extends LinkedHashMap<String, Object> implements Serializable {
	private static final long serialVersionUID = 1L;
	public boolean globalStyle = false;

	public Record() {
	}

	// Entries arrive in whatever order the HashMap iterates them, and the Record keeps that order
	// from then on.
	public Record(HashMap<String,Object> array) {
		for (String k : array.keySet()){
			this.put(k, array.get(k));
		}
	}

	// Every value goes through parseJSONObject, so nested objects and arrays become Records and
	// RecordSets; a key whose value cannot be read is logged and skipped while the rest still
	// load.
	public Record(JSONObject jsonObject) {
		Iterator<?> keys=jsonObject.keys();
		while( keys.hasNext() ){
			String k=(String)keys.next();

			try {
				this.put(k,  parseJSONObject( jsonObject.get(k) ));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// Arguments are read as key, value pairs, e.g. ("id", 5, "name", "x") gives {id=5, name=x};
	// keys are stored as their toString, and a null key drops its whole pair.
	public Record(Object... keyValues) throws IllegalArgumentException {
		int len = keyValues.length;
		if (len % 2 != 0)
			throw new IllegalArgumentException("Odd number of arguments");

		for (int i = 0; i < len; i += 2){
			if(keyValues[i] != null)
				this.put(keyValues[i].toString(), keyValues[i + 1]);
		}
	}//constructor

	// JSONObject.NULL becomes null, arrays become a RecordSet or String array, and objects become
	// a Record; strings, numbers and booleans are returned unchanged.
	public static Object parseJSONObject(Object o){
		if (o == JSONObject.NULL) {
			o = null;
		} else if (o instanceof JSONArray) {
			o = RecordSet.parseJSONArray((JSONArray)o);
		} else if (o instanceof JSONObject) {
			o = new Record((JSONObject)o);
		}
		return o;
	}


	// Returns the field as a string, or an empty string when it is missing or null
	public String get(String key){
		Object value = super.get(key);
		return value != null ? value.toString() : "";
	}


	public Object getObject(String key){
		return super.get(key);
	}

	// A missing key returns null, because casting null succeeds; only a value of another type
	// reaches the catch and yields an empty Record.
	public Record getRecord(String key){
		Record value;
		try{
			value = (Record)super.get(key);
		}catch(Exception e){
			debug(0);
			Log.e("SQLRecord", "Field `"+key+"` could not be casted as Record.");
			value = new Record();
		}
		return  value;
	}

	@SuppressWarnings("rawtypes")
	public RecordSet getRecordSet(String key){
		RecordSet value;
		try{
			value = new RecordSet();
			Object o = super.get(key);
			if(o instanceof Record)
				value.add((Record)o);
			else if(o instanceof RecordSet)
				value = (RecordSet)o;
			else if(o instanceof ArrayList)
				value = new RecordSet((ArrayList)o);
			else
				value = (RecordSet)o;
		}catch(Exception e){
			this.debug();
			Log.e("SQLRecord", "Field `"+key+"` could not be casted as RecordSet.");
			e.printStackTrace();
			value = new RecordSet();
		}
		return value;
	}





	// A missing or null field gives 0 without logging; text that is not an integer, e.g. "3.5", is
	// logged and also gives 0.
	public Integer getInt(String key){
		String value = this.get(key);
		Integer result = 0;
		if(value != null && value != "" && !value.equals("null")) {
			try{
				result = Integer.parseInt(value);
			}catch(Exception e){
				debug(0);
				Log.e("SQLRecord", "Field `"+key+"` could not be casted as int.");
				e.printStackTrace();
				result = 0;
			}
		}

		return result;
	}


	// Unlike getInt, a failure gives null, and a missing field fails too, since the "" from get is
	// not a valid float.
	public Float getFloat(String key){
		Float result=null;
		try{
			result = Float.valueOf(this.get(key));
		}catch(Exception e){
			debug(0);
			Log.e("SQLRecord", "Field `"+key+"` could not be casted as float.");
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public Long getLong(String key){
		Long result = null;
		try{
			result = Long.parseLong(this.get(key));
		}catch (Exception e) {
			debug(0);
			Log.e("SQLRecord", "Field `"+key+"` could not be casted as long.");
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	// Counts as empty: "", "false", "null", and all-zero numbers matched by the pattern such as
	// "0", "000" or "0,00".
	public boolean isEmpty(String key){
		String n = this.get(key).trim();
		return (n == null || n.equals("") || Global.match("^0+([,\\.]0+)?$", n, 0) != null || n.equals("false") || n.equals("null"));
	}

	// Integers are true when non-zero, strings are true for true/1/yes/on/success in any case and
	// false otherwise, and any other type, including a missing key, gives null.
	public Boolean getBool(String key){
		try {
			Object b_obj = this.getObject(key);
			if(b_obj instanceof Boolean){
				return (Boolean)b_obj;
			}if(b_obj instanceof Integer){
				return (((Integer)b_obj).intValue()!=0) ? Boolean.valueOf(true) : Boolean.valueOf(false);
			}if(b_obj instanceof String){
				return (
					((String)b_obj).equalsIgnoreCase("true") ||
					((String)b_obj).equalsIgnoreCase("1") ||
					((String)b_obj).equalsIgnoreCase("yes") ||
					((String)b_obj).equalsIgnoreCase("on") ||
					((String)b_obj).equalsIgnoreCase("success")
				) ? Boolean.valueOf(true) : Boolean.valueOf(false);
			}
		} catch (Exception e) {
			debug(0);
			Log.e("SQLRecord", "Field `"+key+"` could not be casted as boolean.");
			e.printStackTrace();
		}
		return null;
	}

	public void renameKey(String originalKeyName, String newKeyName){
		// The value is moved in its string form from get, so a nested Record or number becomes
		// text, a missing key becomes "", and the new key goes to the end of the order.
		this.put(newKeyName, this.get(originalKeyName));
		this.remove(originalKeyName);
	}

	public Object setDefaultValue(String key, Object value){
		// A field counts as unset when get returns "", that is when it is missing, null or an
		// empty string; the return value is also the string form.
		if(this.get(key).equals("")){
			this.put(key, value);
		}
		return this.get(key);
	}

	public Object parseHTML(String key){
		// get always yields a String, so the branch below always runs; the stored Spanned from
		// Html.fromHtml makes later get calls return its text without markup.
		Object originalText = this.get(key);
		Object html = originalText;

		if (originalText instanceof String) {
			try{
				html = Html.fromHtml(this.get(key));
				this.put(key, html);
			}catch(Exception e){
				this.put(key, originalText);
				html = originalText;
				e.printStackTrace();
			}
		}
		return html;
	}

	public Object removeHTML(String key){
		// The raw object is read here, so non-string values are left untouched. Order matters:
		// scripts, styles and comments go before the catch-all tag removal so their contents
		// vanish too, and li, br and p become line breaks before tags are stripped. Known entities
		// are decoded before the remaining ones are blanked. For example, "<li>x<li>y" becomes "-
		// x\n - y" after trim.
		Object originalText = this.getObject(key);
		Object html = originalText;

		if (originalText instanceof String) {
			try{
				String htmlString = (String)originalText;
				htmlString =
						htmlString
						.replaceAll("\\s*<script.*?>.*?</script>", "\n")
						.replaceAll("\\s*<style.*?>.*?</style>", "\n")
						.replaceAll("(?s)\\s*<!--(.*?)-->","")
						.replaceAll("\\r", "")
						.replaceAll("\\s*<li.*?>", "\n - ")
						.replaceAll("\\s*<br */?>", "\n")
						.replaceAll("\\s*</p>", "\n\n")
						.replaceAll("\\s*&nbsp;", " ")
						.replaceAll("&iacute;", "í")
						.replaceAll("&quot;", "\"")
						.replaceAll("&amp;", "&")
						.replaceAll("(?s)<(.*?)>", "") // remove any HTML tags
						.replaceAll("&[a-z]+;", " ") //remove/replace special entities
						.replaceAll("(\\s*\\n\\s*){3,}", "\n\n") // replace more than 2 directly subsequent line breaks with two line breaks
						.trim();

				this.put(key, htmlString);
				html = htmlString;

			}catch(Exception e){
				this.put(key, originalText);
				html = originalText;
				e.printStackTrace();
			}
		}
		return html;
	}

	public Object setBodyStyle(String key, String... styleAttributes){
		Object originalText = this.get(key);
		Object html = originalText;

		String styles = "";
		// Each attribute loses its own semicolons and gets one appended, e.g. ("color: red;",
		// "margin: 0") yields "<style> body{ color: red; margin: 0;}</style>" before the text.
		for(String style : styleAttributes){
			if(style.contains(";"))
				style = style.replace(";", "");
			styles += " " + style + ";";
		}

		styles = "<style>" +
				" body{" +
				styles +
				"}" +
				"</style>";
		if (originalText instanceof String) {
			try{
				html = styles + this.get(key);
				this.put(key, html);
			}catch(Exception e){
				this.put(key, originalText);
				html = originalText;
				e.printStackTrace();
			}
		}
		return html;
	}
	// Prepends the caller's CSS verbatim in a style block; the field is rewritten in its string
	// form.
	public Object setStyle(String key, String styles){
		Object originalText = this.get(key);
		Object html = originalText;

		if (originalText instanceof String) {
			try{
				html = "<style>" + styles + "</style>" + originalText;
				this.put(key, html);
			}catch(Exception e){
				this.put(key, originalText);
				html = originalText;
				e.printStackTrace();
			}
		}
		return html;
	}


	public String formatDate(String key, String format){
		return formatDate(key, format, Locale.US);
	}

	// The format is expected to emit "#<month number>#" markers, which are replaced by 1-based
	// entries of months, e.g. "5 #3#" becomes "5 " plus months[2].
	public String formatDate(String key, String format, String[] months){
		String value = formatDate(key, format, Locale.US);
		String newValue = value;

		// Replaces "#<month number>#" placeholders with the given month names
		Pattern pattern = Pattern.compile("#\\d+#");
		Matcher matcher = pattern.matcher(value);
		try{
			while(matcher.find()){
				MatchResult mr = matcher.toMatchResult();
				// Offsets shrink by one on each side to drop the surrounding '#' characters and
				// keep only the digits.
				int start = mr.start() + 1;
				int end = mr.end() - 1;

				String matchStr = newValue.substring(start, end);
				int monthIndex = Integer.parseInt(matchStr) - 1;

				String parsedValue = newValue.substring(0, mr.start());
				parsedValue += months[monthIndex];
				parsedValue += newValue.substring(mr.end());
				newValue = parsedValue;
				// Later placeholders are found again in the replaced text, whose offsets have moved
				matcher = pattern.matcher(newValue);
			}
		}catch(Exception e){
			e.printStackTrace();
			// On any failure, such as an index outside months, every '#' is stripped from the
			// first formatted text, leaving the numeric month.
			newValue = value.replaceAll("#", "");
		}
		this.put(key, newValue);
		return newValue;
	}
	public String formatDate(String key, String format, Locale locale){
		// Exactly 10 characters are read as yyyy-MM-dd and anything else as yyyy-MM-dd HH:mm:ss.
		// Unparseable input stores "", and because the result replaces the field, a second call
		// parses already-formatted text.
		SimpleDateFormat ff = new SimpleDateFormat(get(key).length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", locale);
		SimpleDateFormat rf = new SimpleDateFormat(format, locale);
		String value = "";
		try {
			value = rf.format(ff.parse(get(key)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.put(key, value);
		return value;
	}

	public String formatDateCustom(String key, String old_format, String new_format){
		return formatDateCustom(key, old_format, new_format, Locale.US);
	}
	// Same as formatDate, but the caller supplies both patterns and a parse failure silently
	// stores "".
	public String formatDateCustom(String key, String old_format, String new_format, Locale locale){
		SimpleDateFormat ff = new SimpleDateFormat(old_format, locale);
		SimpleDateFormat rf = new SimpleDateFormat(new_format, locale);
		String value = "";
		try {
			value = rf.format(ff.parse(get(key)));
		} catch (ParseException e) {
		}
		this.put(key, value);
		return value;
	}

	public void debug(){
		debug(0);
	}

	// Nested Records are dumped at depth + 1, and only the outermost call (depth 0) writes to the
	// log. The indent is depth + 1 tabs, made by zero-padding 0 to that width, e.g. depth 1 gives
	// "00" and so two tabs.
	private String debug(int depth){
		StringBuilder out = new StringBuilder("Record ["+this.size()+"]:");

		for (@SuppressWarnings("rawtypes") Map.Entry elem : this.entrySet()) {
			Object l = elem.getKey();
			String name = l != null ? l.toString() : " - NULL - ";

			Object v = elem.getValue();
			String value = v instanceof Record  ? ((Record)v).debug(depth + 1) : v != null ? v.toString() : " - NULL - ";
			String tabs = depth > -1 ? "\n" + String.format("%0"+(depth + 1)+"d", 0).replace("0", "\t"): "\n";
			out.append(tabs + name + ": " + value);
		}
		String str = out.toString();
		if(depth == 0)
			Log.d("RECORD", str);
		return str;
	}

	public String toString(){
		return toString(0);
	}
	// The indent is depth tabs, made from NUL characters; nested Records and RecordSets are
	// printed one level deeper.
	public String toString(int depth){
		String tab = "";
		if(depth > 0)
			tab = new String(new char[depth]).replace("\0", "\t");
		StringBuilder out = new StringBuilder("Record ["+this.size()+"]\n");
		for (@SuppressWarnings("rawtypes") Map.Entry elem : this.entrySet()) {
			Object l = elem.getKey();
			String name = l != null ? l.toString() : " - NULL - ";
			Object v = elem.getValue();
			String value = null;
			if(v != null){
				if(v instanceof Record){
					value = ((Record)v).toString(depth + 1);
				}else{
					if(v instanceof RecordSet){
						value = ((RecordSet)v).toString(depth + 1);
					}else{
						value = v.toString();
					}
				}
			}else{
				value = " - NULL - ";
			}
			out.append(tab+"\t" + name + ": " + value + "\n");
		}
		return out.toString();
	}

	public Record merge(Record withRecord){
		// Keys from withRecord overwrite matching keys and new ones are appended; values are
		// shared, not copied.
		for (Map.Entry<String, Object> elem : withRecord.entrySet()) {
			this.put(elem.getKey(), elem.getValue());
		}

		return this;
	}

	// Example: "a=1&b&c=x%20y" gives {a=1, b="", c="x y"}. A parameter such as "a=" splits to one
	// part and gets "", a repeated key keeps its last value, and a parameter with a second "=" is
	// dropped.
	public static Record parseQuery(String query){
		Record data = new Record();
		for ( String param : query.split("&") ) {
			String pair[] = param.split("=");
			if(pair.length == 1){
				pair = new String[]{pair[0], ""};
			}

			if (pair.length == 2) {
				try {
					pair[0] = URLDecoder.decode(pair[0], "UTF-8");
					pair[1] = URLDecoder.decode(pair[1], "UTF-8");
					data.put(pair[0], pair[1]);
				} catch (UnsupportedEncodingException e) {

				}
			}
		}

		return data;
	}

	// Null values encode as an empty value, and spaces encode as "+", which parseQuery decodes
	// back.
	public String toQuery() {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (Map.Entry<String, Object> elem : this.entrySet()) {
			if (!first) {
				result.append("&");
			}

			try {
				result.append(URLEncoder.encode(elem.getKey(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(elem.getValue() != null ? elem.getValue().toString() : "", "UTF-8"));
			}	catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}

			first = false;
		}

		return result.toString();
	}
	// Joins conditions with AND; null and empty values are skipped, quotes are doubled, all-digit
	// values stay bare, and backticks in keys are doubled, e.g. {id=5, name=O'Neil} gives `id` = 5
	// AND `name` = 'O''Neil'.
	public String toQueryDB(){
		StringBuilder result = new StringBuilder();

		for (Map.Entry<String, Object> elem : this.entrySet()) {
			if(elem.getValue() != null){
				String value = elem.getValue().toString().replace("'", "''");
				if(!value.equals("")){
					if(!value.matches("^[0-9]+$")){
						value = "'"+value+"'";
					}
					if(result.length() > 0)
						result.append(" AND ");
					result.append("`"+elem.getKey().replace("`", "``")+"` = "+value);
				}
			}
		}
		return result.toString();
	}

	@SuppressWarnings("unlikely-arg-type")
	@Override
	public Object clone() {
		Record newR = new Record();
		for (String key : this.keySet()) {
			Object r = this.getObject(key);
			if(r instanceof ImageRecord){
				// image records are not copied
			}else if(r instanceof RecordSet){
				newR.put(key, ((RecordSet)r).clone());
			}else {
				newR.put(key,r);
			}
		}
		return newR;
	}

	public interface Recordable<T> {
		Record toRecord();

		public T fromRecord(Record attributes);
	}
}
