/*
 * Turns XML strings into lists of string-valued maps using DOM parsing. resultGroupParser reads
 * each group element's group_id, group_name and isbl children. resultItemParser reads ten fields
 * from each menuitem element and keys them by the same names as the tags. Both methods try to
 * forbid DOCTYPE declarations and fall back to disabling entity expansion where that feature is
 * unsupported. On an IO, configuration or SAX error they print the stack trace and return an empty
 * list. prepareXpp builds a namespace-aware pull parser over a string.
 */
package ru.dratetec.xincal;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLResaltParser {
	
	// XML данные 
	String XMLitem;
	String XMLresult;	
	String XMLgroup;
	ArrayList<Map<String, String>> gm;
	// Таг дебагера
	private static final String TAG = "myLogs";
	// Key
	private static final String KEY_ITEMBLB = "bl_bool";
	/**
	 * Tag names of a menu item's child elements, also used as map keys; they match the keys
	 * ResZakazFragment uses for order rows.
	 */
	private static final String KEY_ITEMBLG = "bl_group";
    private static final String KEY_ITEMBLN = "sub_name";
	private static final String KEY_ITEMID = "item_id";
	private static final String KEY_ITEMNAME = "item_name";
	private static final String KEY_ITEMIMG = "item_img";
	private static final String KEY_ITEMDESCR = "item_descr";
	private static final String KEY_ITEMGROUP = "item_group";
	private static final String KEY_ITEMPRICE = "item_price";
	private static final String KEY_ITEMRATING = "item_rating";
	
	/**
	 * Tag names of a group's child elements, also used as the keys of each group map.
	 */
	private static final String KEY_GROUPID = "group_id";
	private static final String KEY_GROUPNAME = "group_name";
	private static final String KEY_GROUPBL = "isbl";
	
	private static final String KEY_GROUPS = "groups";
	private static final String KEY_MENUITEMS = "menuitems";
	
	/**
	 * Names of the repeated elements; each occurrence becomes one map in the result.
	 */
	private static final String KEY_MENUITEM = "menuitem";
	private static final String KEY_GROUP = "group";
	
	/**
	 * Example: a groups root containing one group with group_id 1, group_name Soups and isbl 0
	 * yields one map {group_id=1, group_name=Soups, isbl=0}. Every group must contain all three
	 * children with non-empty text. If one is missing, item(0) or getFirstChild() returns null,
	 * and the resulting NullPointerException is not among the exceptions caught here.
	 */
	public ArrayList<Map<String,String>> resultGroupParser (String XMLgroup) {
		 ArrayList<Map<String,String>> list = new ArrayList<Map<String,String>>();
		try { 
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // Запрет DOCTYPE (внешних сущностей), если парсер это поддерживает
		    try {
		    	// setFeature throws ParserConfigurationException when the platform parser does not
		    	// know this feature, which leads to the fallback.
		    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    } catch (ParserConfigurationException e) {
		    	dbf.setExpandEntityReferences(false);
		    }
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource();
		    // The XML is read from the string itself through a character stream, so no encoding
		    // detection or URL fetch takes place.
		    is.setCharacterStream(new StringReader(XMLgroup));
		    Document doc = db.parse(is); 
		    Element resultroot = doc.getDocumentElement();
		     // getElementsByTagName searches all descendants in document order, so group elements
		     // nested at any depth under the root are included.
		     NodeList nodeList = resultroot.getElementsByTagName(KEY_GROUP);
		     int count = nodeList.getLength();
		     // A root with no matching elements gives count 0 and an empty list.
		     if (nodeList!=null && count>0) {
		    	 for (int i=0;i<count;i++){
		    		 Element entry = (Element) nodeList.item(i);
		    		 Map<String,String> m = new HashMap<String,String>();
		    			 // Only the first matching descendant is used. Its first child is expected
		    			 // to be the text node, and getNodeValue returns that text.
		    			 String groupid = entry.getElementsByTagName(KEY_GROUPID).item(0).getFirstChild().getNodeValue();
		    			 String gropname = entry.getElementsByTagName(KEY_GROUPNAME).item(0).getFirstChild().getNodeValue();
		    			 String groupbl = entry.getElementsByTagName(KEY_GROUPBL).item(0).getFirstChild().getNodeValue();
		    			
		    			m.put(KEY_GROUPID, groupid);
		    			m.put(KEY_GROUPNAME, gropname);
		    			m.put(KEY_GROUPBL, groupbl);
		    			
		    			list.add(m);	    			
		    	 }
		     }
		     
		}	catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}catch (SAXException e) {
			e.printStackTrace();
		}
		return list;
		
	}
	/**
	 * Same procedure as resultGroupParser, applied to menuitem elements with ten required
	 * children. Values are Strings stored as Object, under the same key names that
	 * ResZakazFragment uses for order rows. A missing child or an empty element causes an uncaught
	 * NullPointerException.
	 */
	public ArrayList<Map<String,Object>> resultItemParser (String XMLitem) {
		 ArrayList<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		try { 
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    // Запрет DOCTYPE (внешних сущностей), если парсер это поддерживает
		    try {
		    	// As in resultGroupParser, the fallback applies when this feature is unsupported.
		    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    } catch (ParserConfigurationException e) {
		    	dbf.setExpandEntityReferences(false);
		    }
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    InputSource is = new InputSource();
		    is.setCharacterStream(new StringReader(XMLitem));
		    Document doc = db.parse(is); 
		    Element resultroot = doc.getDocumentElement();
		     // Nested menuitem elements anywhere below the root are collected in document order.
		     NodeList nodeList = resultroot.getElementsByTagName(KEY_MENUITEM);
		     int count = nodeList.getLength();
		     if (nodeList!=null && count>0) {
		    	 for (int i=0;i<count;i++){
		    		 Element entry = (Element) nodeList.item(i);
		    		 Map<String,Object> m = new HashMap<String,Object>();
		    			 // Each field takes the text of the first descendant with that tag, so a
		    			 // duplicated tag inside one item contributes only its first occurrence.
		    			 String itemid = entry.getElementsByTagName(KEY_ITEMID).item(0).getFirstChild().getNodeValue();
		    			 String itemname = entry.getElementsByTagName(KEY_ITEMNAME).item(0).getFirstChild().getNodeValue();
		    			 String itemdescr = entry.getElementsByTagName(KEY_ITEMDESCR).item(0).getFirstChild().getNodeValue();
		    			 String itemimg = entry.getElementsByTagName(KEY_ITEMIMG).item(0).getFirstChild().getNodeValue();
		    			 String itemgroup = entry.getElementsByTagName(KEY_ITEMGROUP).item(0).getFirstChild().getNodeValue();
		    			 String itemprice = entry.getElementsByTagName(KEY_ITEMPRICE).item(0).getFirstChild().getNodeValue();
		    			 String itemrating = entry.getElementsByTagName(KEY_ITEMRATING).item(0).getFirstChild().getNodeValue();
		    			 String itemblg = entry.getElementsByTagName(KEY_ITEMBLG).item(0).getFirstChild().getNodeValue();
		    			 String itemblb = entry.getElementsByTagName(KEY_ITEMBLB).item(0).getFirstChild().getNodeValue();
		    			 String itembln = entry.getElementsByTagName(KEY_ITEMBLN).item(0).getFirstChild().getNodeValue();
		    			m.put(KEY_ITEMID, itemid);
		    			m.put(KEY_ITEMNAME, itemname);
		    			m.put(KEY_ITEMDESCR, itemdescr);
		    			m.put(KEY_ITEMIMG, itemimg);
		    			m.put(KEY_ITEMGROUP, itemgroup);
		    			m.put(KEY_ITEMPRICE, itemprice);
		    			m.put(KEY_ITEMRATING, itemrating);
		    			m.put(KEY_ITEMBLG, itemblg);
		    			m.put(KEY_ITEMBLB, itemblb);
		    			m.put(KEY_ITEMBLN, itembln);
		    			list.add(m);	    			
		    	 }
		     }
		     
		}	catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}catch (SAXException e) {
			e.printStackTrace();
		}
		return list;
		
	}	
	
	
	/**
	 * Creates a new factory on each call and returns a parser positioned before the start of the
	 * document. Any factory or input failure is passed on as XmlPullParserException.
	 */
	XmlPullParser prepareXpp(String data) throws XmlPullParserException {
	    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    XmlPullParser xpp = factory.newPullParser();
	    xpp.setInput(new StringReader(data));
	    return xpp;
	  }
}
