package com.zalvavik.android.mindmap;

import android.content.UriPermission;
import android.net.Uri;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RecentFile {
	private String title = "";
	private String uri;
	private Date date;
	
	public RecentFile(String uri, Date date, String title) {
		this.uri = uri;
		this.date = date;
		this.title = title;
	}
	
	/**
	 * A null grant list goes straight to the file check. URIs are compared as exact strings.
	 */
	public boolean hasAccess(List<UriPermission> grants) {
	  if (grants != null) {
      Iterator<UriPermission> iterator = grants.iterator();
      while (iterator.hasNext()) {
        UriPermission grant = iterator.next();
        if (this.getUri().equals(grant.getUri().toString())) {
        	return true;
        }
      }      
	  }
	  
	  // If there is no permission then we need to understand
	  // if the file actually exists
	  return new File(Uri.parse(this.getUri()).getPath()).exists();   
	}

	public Date getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getUri() {
		return uri;
	}
	
  @Override
  public String toString() {
  	return Uri.parse(this.uri).getLastPathSegment();
  }
}
