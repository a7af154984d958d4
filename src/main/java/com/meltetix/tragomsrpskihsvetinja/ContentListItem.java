/*
 * Holds one list entry (id, caption, description, link and bitmap) built from plain strings, a
 * database row or a JSON object. Images arrive as Base64 text or raw bytes and are decoded to a
 * bitmap here. Data that cannot be decoded leaves the image null.
 */
package com.meltetix.tragomsrpskihsvetinja;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentListItem {

	int id;
	
	String caption;
	
	String description;
	
	String link;
	
	Bitmap image;
	
	public ContentListItem() {
	}
	
	public ContentListItem(String caption, String description){
		
		// -1 marks an item that did not come from the database or the feed.
		id = -1;
		this.caption = caption;
		this.description = description;
		this.link = "";
		this.image = null;
	}

	public ContentListItem(String caption, String description, String link, String base64image){
		
		id = -1;
		this.caption = caption;
		this.description = description;
		this.link = link;
		this.image = getImageFromBase64String(base64image);
	}

	public ContentListItem(int id, String caption, String description, String link, byte[] imageBytes){
		
		this.id = id;
		this.caption = caption;
		this.description = description;
		this.link = link;
		if (imageBytes != null) {
        	// decodeByteArray returns null for bytes it can't decode, so the image may be null
        	// here too.
        	this.image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }
        else {
        	this.image = null;
        }
	}

	public ContentListItem(JSONObject obj) { 
		// Keys are read in order, so if one is missing or has the wrong type, the fields set so
		// far keep their values and the rest stay at 0 or null.
		try { 
			this.id = obj.getInt("id");
			this.caption = obj.getString("n"); 
			this.description = obj.getString("d"); 
			this.link = obj.getString("l"); 
			this.image = getImageFromBase64String(obj.getString("i"));

		} catch (JSONException e) { 
		} 
	}
	
	private Bitmap getImageFromBase64String(String base64image) {
		Bitmap image = null;

		if ( (base64image != null) && (base64image != "") ) {
			try {
				// Invalid Base64 throws IllegalArgumentException, which is swallowed, so the
				// method returns null.
				byte[] decodedString = Base64.decode(base64image, Base64.DEFAULT);
				image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			} catch (Exception e){}
		}
		
		return image;
	}
	
}
