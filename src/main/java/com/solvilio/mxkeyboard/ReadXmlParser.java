/*
 * Fills a Bundle from a read-result XML string by walking pull-parser events. Start and end tags
 * of general and validation toggle flags that say which section the following text belongs to.
 * Text under status, full_string and symbology in general, and status and error in validation,
 * becomes bundle entries. Failure on one value is logged and parsing continues, while malformed
 * XML surfaces as an exception from next.
 */
package com.solvilio.mxkeyboard;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ReadXmlParser {
	
	/**
	 * Parses xml data.
	 * 
	 * @param xml read result xml
	 * @param ret bundle that receives the data and metadata
	 * @throws Exception
	 */
	public static void parse(String xml, Bundle ret) throws Exception 
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser(); 
        xpp.setInput( new StringReader ( xml ) );
        
        int eventType = xpp.getEventType();
        
        String tagName = null;
        String encoding = null;
        boolean general = false;
        boolean validation = false;
        
        while (eventType != XmlPullParser.END_DOCUMENT) 
        {
         if(eventType == XmlPullParser.START_DOCUMENT) 
         {
        	 
         } 
         else if(eventType == XmlPullParser.START_TAG) 
         {
             tagName = xpp.getName();
             // The encoding attribute is read at every start tag but only consulted for
             // full_string.
             encoding = xpp.getAttributeValue(null, "encoding");
             
        	if ("general".equals(tagName))
        	{
        		general = true;
        	}
        	else if ("validation".equals(tagName))
        	{
        		validation = true;
        	}
        	 
         } 
         else if(eventType == XmlPullParser.END_TAG) 
         {
        	tagName = xpp.getName();
        	
        	if ("general".equals(tagName))
        	{
        		general = false;
        	}
        	else if ("validation".equals(tagName))
        	{
        		validation = false;
        	}
        	
        	 // Clearing the tag name stops whitespace between elements from being taken as a
        	 // value.
        	 tagName = null;
         } 
         else if(eventType == XmlPullParser.TEXT && ( tagName != null) ) 
         {
        	 try
        	 {
	        	 if (general)
	        	 {
	        		 if ("status".equals(tagName))
	     			{
	     				// Only the exact text GOOD READ gives true; any other status text stores
	     				// false.
	     				if ("GOOD READ".equals(xpp.getText()))
	     				{
	     					ret.putBoolean("goodread", true);
	     				}
	     				else
	     				{
	     					ret.putBoolean("goodread", false);
	     				}
	     			}
	     			else if ("full_string".equals(tagName))
	     			{
	     				String value = xpp.getText();
	     				// A full_string without base64 encoding is not stored at all.
	     				if ((encoding != null) && ("base64".equals(encoding)))
	     				{
	     					// Both getBytes and the String constructor use the platform default
	     					// charset.
	     					ret.putString("full_string", new String(Base64.decode(value.getBytes(), Base64.DEFAULT)));
	     				}
	     			}
	     			else if ("symbology".equals(tagName))
	     			{
	     				ret.putString("symbology", xpp.getText());
	     			}
	        	 }
	        	 else if (validation)
	        	 {
		        	 if ("status".equals(tagName))
		        	 {
		        		 // Status texts other than valid or error leave the valid key unset.
		        		 if ("valid".equals(xpp.getText()))
		        		 {
		        			 ret.putBoolean("valid", true);
		        		 }
		        		 else if ("error".equals(xpp.getText()))
		        		 {
		        			 ret.putBoolean("valid", false);
		        		 }
		        	 }
		        	 else if ("error".equals(tagName))
		        	 {
		        		 ret.putString("validation_error", xpp.getText());
		        	 }
	        	 }
        	 }
        	 catch(Exception ex)
        	 {
        		 // For example, malformed base64 makes decode throw; the tag and text are logged,
        		 // and the loop moves on to the next event.
        		 Log.w(ReadXmlParser.class.getSimpleName(), "Failed to parse xml result value " + tagName  + ":" + xpp.getText(), ex);
        	 }
        	
        	
         } 
         
         eventType = xpp.next();
        }	        
	}
}
