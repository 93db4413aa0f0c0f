/*
 * Holds one announcement parsed from a UTF-8 properties stream and hands it to the activity's
 * populateAnnouncement on the UI thread. setActivity must be called before read. read closes the
 * stream and fills every field before it posts the runnable, so the activity sees a complete
 * announcement. The updated time is kept apart from the stream's fields.
 */
package com.game.drisk.app;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

// body: properties lines id, type (free|full|both), title, detail1, detail2, url
public class Announcement {
	private MainActivity activity;
	private long updated;
	private int id;
	private String type, title, detail1, detail2, url;

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public long getUpdated() {
		return updated;
	}

	public void read(InputStream in) throws Exception {
		Properties p = new Properties();
		p.load(new InputStreamReader(in, "UTF-8"));
		in.close();
		// A missing id becomes 0, while a non-numeric id throws NumberFormatException before the
		// activity is told.
		id = Integer.parseInt(p.getProperty("id", "0").trim());
		type = p.getProperty("type", "both").trim();
		title = p.getProperty("title", "");
		detail1 = p.getProperty("detail1", "");
		detail2 = p.getProperty("detail2", "");
		url = p.getProperty("url", "").trim();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.populateAnnouncement(Announcement.this);
			}
		});
	}

	public int getID() {
		return id;
	}

	public boolean isTypeBoth() {
		return type.equals("both");
	}

	public boolean isTypeFree() {
		return type.equals("free");
	}

	public String getTitle() {
		return title;
	}

	public String getDetail1() {
		return detail1;
	}

	public String getDetail2() {
		return detail2;
	}

	public String getUrl() {
		return url;
	}
}
