/*
 * Builds an in-memory XML tree in which each node keeps its text, its attributes, and its children
 * grouped by tag name in first-seen order, and reads the tree back through slash-separated paths.
 * A tree is filled either by the SAX Handler or by PullHandler.parse. Both start at a synthetic
 * root, append a child and move down on each start tag, and move back up through getParent on each
 * end tag. Path lookups walk every segment but the last with xPath, taking the first child at each
 * step, then look up the last tag in the node reached. toRecord and toRecordSet turn a subtree
 * into Record and RecordSet values for callers. Handler and PullHandler are inner classes, so
 * creating one needs an XMLNode instance.
 */
package com.dalmeria.studio.data;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLNode {

	private String mData = null;
	private String mTagName = null;
	private XMLNode mParent = null;

	public final Record mAttributes = new Record();

	/**
	 * childrenTags and children are parallel lists. The tag at index i names the group
	 * children.get(i), and append adds each tag name to childrenTags only once.
	 */
	private final ArrayList<String> childrenTags = new ArrayList<String>();
	private final ArrayList<ArrayList<XMLNode>> children = new ArrayList<ArrayList<XMLNode>>();

	public XMLNode() { }

	public XMLNode(XMLNode parent, String tagName) {
		this.mTagName = tagName;
		this.mParent = parent;
	}
	
		/**
		 * A new tag opens a group at the end, and a known tag joins its existing group. For
		 * example, appending item, name, item gives childrenTags [item, name] and children [[item,
		 * item], [name]]. The parent argument is stored as given; both handlers pass the receiver
		 * itself.
		 */
		public XMLNode append(XMLNode parent, String tagName) {
			
		final XMLNode child = new XMLNode(parent, tagName);

		final int position = getTagPosition(tagName);

		if(position == -1) {
			final ArrayList<XMLNode> element = new ArrayList<XMLNode>();
			element.add(child);
			children.add(element);
			childrenTags.add(tagName);
		} else {
			children.get(position).add(child);
		}

		return child;
	}

	public void setData(String data) {
		mData = data;
	}

	public String read() { return mData; }

	/**
	 * Null or non-numeric data is logged and yields 0, so a stored "0" and a failure give the same
	 * result.
	 */
	public Integer readAsInt() throws NullPointerException {
		
		Integer integer;
		
		try {
			integer = Integer.parseInt(mData);
		} catch (Exception e) {
			Log.e("XMLNode", "Error parsing node as integer");
			e.printStackTrace();
			integer = 0;
		}
		
		return integer;
		
	}

	/**
	 * A missing child makes getChild return null, and the NullPointerException from calling read
	 * on it is caught, giving "". A present child without text returns null instead.
	 */
	public String read(String tagName) throws NullPointerException {

		String out;

		try {
			out = getChild(tagName).read();
		} catch(Exception e) {
			Log.e("XMLNode", "Could not find child node <" + tagName + ">");
			e.printStackTrace();
			out = "";
		}

		return out;
	}

	public Integer readAsInt(String tagName) throws NullPointerException {
		
		Integer integer;
		
		try {
			integer = Integer.parseInt(getChild(tagName).read());
		} catch(Exception e) {
			Log.e("XMLNode", "Error parsing child node <" + tagName + "> as integer");
			e.printStackTrace();
			integer = 0;
		}
		
		return integer;
	}

	/**
	 * Counts distinct tag groups, not nodes: two <item> children count as 1.
	 */
	public int childrenSize() throws NullPointerException {
		return this.children.size();
	}

	public XMLNode getParent() { return mParent; }

	/**
	 * For a path such as "a/b/c", xPath reaches b and c is looked up there. A missing middle
	 * segment throws from xPath uncaught. A found group is the tree's own list, not a copy, and a
	 * missing tag gives a new empty list.
	 */
	public ArrayList<XMLNode> getChildren(String tagName) {

		XMLNode helper = this;

		final int slashIndex = tagName.lastIndexOf("/");

		if(slashIndex != -1) {
			helper = xPath(tagName);
			tagName = tagName.substring(slashIndex + 1);
		}

		int position;

		ArrayList<XMLNode> value = new ArrayList<XMLNode>();

		if((position = helper.getTagPosition(tagName)) != -1) {
			value = helper.children.get(position);
		}
		
		return value;

	}

	/**
	 * Returns the first node of the group, or null when the last tag is absent.
	 */
	public XMLNode getChild(String tagName) {

		XMLNode helper = this;

		final int slashIndex = tagName.lastIndexOf('/');

		if(slashIndex != -1) {
			helper = xPath(tagName);
			tagName = tagName.substring(slashIndex + 1);
		}

		int position;

		XMLNode value = null;

		if((position = helper.getTagPosition(tagName)) != -1) {
			value = helper.children.get(position).get(0);
		}

		return value;
	}

	/**
	 * Linear scan of the tag names in insertion order; returns -1 when the tag is absent.
	 */
	public int getTagPosition(String tagName) {

		int pointer = -1;

		final int length = childrenTags.size();

		for(int i = 0; i < length; i++) {

			if(childrenTags.get(i).equals(tagName)) {
				pointer = i;
				break;
			}

		}

		return pointer;
	}

	public void debug() {
		Log.d("XMLNode", "XMLNode:");
		Log.d("XMLNode", "tagName: " + mTagName);
		Log.d("XMLNode", "data: " + mData);
		Log.d("XMLNode", "parent: " + mParent);
		Log.d("XMLNode", "childrenTags: " + childrenTags);
		Log.d("XMLNode", "children: " + children);
		Log.d("XMLNode", "-------------------");
	}

	public String toString() {
		return toRecord().toString();
	}
	
	/**
	 * "a/b/c" splits into three segments and pathLength is 2, so only a and b are visited, each
	 * through the first matching child. The exception message includes the full path.
	 */
	private XMLNode xPath(String xpath) throws NullPointerException {

		XMLNode helper = this;
		final String[] tags = xpath.split("/");

		final int pathLength = tags.length - 1;

		for(int i = 0; i < pathLength; i++) {

			helper = helper.getChild(tags[i]);

			if(helper == null) {
				throw new NullPointerException("Could not find tag <" + tags[i] + ">. Used path = " + xpath);
			}

		}

		return helper;
	}

	/**
	 * A leaf with data becomes {"data": text}. A single child becomes its text, or a nested Record
	 * when it has children. A repeated tag becomes a RecordSet. Text on a node that also has
	 * children is dropped. A null path means this node, and a missing last tag gives an empty Record.
	 */
	public Record toRecord(String path) {

		Record record = new Record();
		XMLNode helper = this;
		
		if(path != null) {
			
			final int slashIndex = path.lastIndexOf('/');
			
			if(slashIndex != -1) {
				helper = xPath(path);
				path = path.substring(slashIndex + 1);
			}
			
			helper = helper.getChild(path);
			if(helper == null) return record;
		}
		
		
		// Tags are already unique, so this copy only fixes iteration order to first appearance.
		final Set<String> childrenTags = new LinkedHashSet<String>(helper.childrenTags);

		if(helper.mData != null && childrenTags.size() == 0) {
			record = new Record("data", helper.mData);
		} else {

			for(String tagName : childrenTags) {

				ArrayList<XMLNode> children = helper.getChildren(tagName);

				// A lone leaf child is stored as its raw text, which may be null. A lone child
				// with children is converted recursively.
				if(children.size() == 1) {

					try {

						XMLNode child = helper.getChild(tagName);

						if(child.children.size() == 0) {
							record.put(tagName, child.read());
						} else {
							record.put(tagName, child.toRecord());
						}

					} catch (Exception e) {
						Log.e("XMLNode", "Error parsing child node <" + path + "> as Record");
						e.printStackTrace();
					}


				} else {
					// Each repeated node goes through toRecord, so leaf items become {"data":
					// text}. For example, <c>2</c><c>3</c> gives a RecordSet of two such records,
					// while a single <b>1</b> gives b -> "1".
					record.put(tagName, helper.toRecordSet(tagName));
				}
			}
			
		}

		return record;
	}
	
	public Record toRecord() {
		return toRecord(null);
	}
	
	/**
	 * The path must not be null, because lastIndexOf is called on it directly. A missing last tag
	 * gives an empty set.
	 */
	public RecordSet toRecordSet(String path) {
		final RecordSet recordSet = new RecordSet();
		XMLNode helper = this;
		
		final int slashIndex = path.lastIndexOf('/');
		
		if(slashIndex != -1) {
			helper = xPath(path);
			path = path.substring(slashIndex + 1);
		}
		
		for(XMLNode child : helper.getChildren(path)) {
			recordSet.add(child.toRecord());
		}
		
		return recordSet;
	}

	public class Handler extends DefaultHandler {

		private XMLNode root = null;
		private XMLNode pointer = null;

		/**
		 * SAX calls this before any element, so pointer is valid when startElement first runs. The
		 * document element becomes the root's only child.
		 */
		public void startDocument() {
			root = new XMLNode(null, null);
			pointer = root;
		}

		public void startElement(String uri, String tagName, String fullTagName, Attributes attributes) {
			// The qualified name is used, so a prefixed tag keeps its prefix.
			pointer = pointer.append(pointer, fullTagName);
		}

		public void endElement(String uri, String localName, String qName) {
			pointer = pointer.getParent();
		}

		/**
		 * SAX may split an element's text into several chunks. Each trimmed chunk is appended
		 * after a newline once data exists; for example, chunks "ab" and "cd" give "ab\ncd".
		 * Whitespace-only chunks are skipped while data is still null.
		 */
		public void characters(char[] ch, int start, int length) {
			
			final String string = new String(ch, start, length).trim();
			String data = pointer.read();

			if(string.length() > 0 || data != null) {

				data = ((data != null) ? data + "\n" : "") + string;

				pointer.setData(data);
			}

		}

		public XMLNode getRoot() { return root; }

	}
	
	public class PullHandler {
		
		private XMLNode root = null;
		private XMLNode pointer = null;
		private XmlPullParserFactory factory;
		private XmlPullParser pullParser;
		
		/**
		 * Any exception is printed and the tree built so far is returned. The result is null if
		 * the failure comes before START_DOCUMENT.
		 */
		public XMLNode parse(InputStream inputStream) {
			
		    try 
		    {
		        factory = XmlPullParserFactory.newInstance();
		        factory.setNamespaceAware(true);
		        pullParser = factory.newPullParser();
		        
		        // A null encoding leaves the parser to detect the encoding itself.
		        pullParser.setInput(inputStream, null);
		        int currentLine;
		        int prevLine = 0;
		        int currLen=0;
		        int eventType = pullParser.getEventType();
		        int position = 0;
		        while (eventType != XmlPullParser.END_DOCUMENT) 
		        {
		        	switch (eventType) {
		        	case XmlPullParser.START_DOCUMENT:
		        		pointer = new XMLNode(null, null);
				        root = pointer;
		        		break;
		        		
		        	case XmlPullParser.START_TAG:
		        		// With namespace awareness, getName is the local name, so the prefix is
		        		// added back to match the qualified names.
		        		String prefix = (pullParser.getPrefix() != null && pullParser.getPrefix()!="" && pullParser.getPrefix()!="null") ? pullParser.getPrefix() + ":" : "";
		        		pointer = pointer.append(pointer, prefix + pullParser.getName());
		        		
		        		int len = pullParser.getAttributeCount();
						for (int i=0; i<len; i++) 
						{
							String name = pullParser.getAttributeName(i);
							// Attributes are keyed by local name and read back with no namespace.
							pointer.mAttributes.put(name, pullParser.getAttributeValue(null, name));
						}
		        		break;
		        		
		        	case XmlPullParser.TEXT:
		        		// Each TEXT event replaces the node's data, so only the last text segment
		        		// inside an element is kept.
		        		pointer.setData(pullParser.getText());
		        		break;
		        		
		        	case XmlPullParser.END_TAG:
		        		pointer = pointer.getParent();
		        		break;
		
		            }
		            eventType = pullParser.next();
		            
		            currentLine = pullParser.getLineNumber();
		            if (prevLine!=currentLine){
		            	prevLine = currentLine;
		            	position += currLen;
		            }
		                currLen = pullParser.getColumnNumber();
		        }
		    } 
		    catch (Exception e) 
		    {
		        e.printStackTrace();
		    }
			return root;
		}
		
		public XMLNode getRoot() { return root; }
	}

}
