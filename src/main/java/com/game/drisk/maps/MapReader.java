/*
 * Builds a Map from an XML description read from a file path or an app asset, using a pull parser.
 * Start tags create the working continent, territory, area and vertex objects. End tags pack the
 * collected children into arrays and add the finished object to its parent's list, so tags must
 * nest as continent, then territory, then area, then vert. After parsing, the troop map and
 * continents go to the map first, because the link steps read territories back from it. Border
 * links are then generated, XML links are resolved to territories, each link is indexed, and the
 * continent border path and mountain lines are stored.
 */
package com.game.drisk.maps;

import android.content.res.AssetManager;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapReader
{
	
	/**
	 * The try-with-resources block closes the stream even when parsing throws.
	 */
	public static void createFromExternal (Map map, String path) throws Exception
	{
		try (FileInputStream is = new FileInputStream (new File (path)))
		{
			XMLRead (map, is);
		}
	}
	
	public static void createFromAsset (Map map, String mapName, AssetManager assets) throws Exception
	{
		// Assets are looked up as "maps/<mapName>.xml".
		try (InputStream is = assets.open ("maps/" + mapName + ".xml"))
		{
			XMLRead (map, is);
		}
	}
	
	public static void XMLRead (Map map, InputStream mapFile) throws XmlPullParserException, IOException
	{
		/*
		 * Define temporary objects, stored in arraylists
		 */
		ArrayList<Continent> continentList = new ArrayList<Continent>();
		ArrayList<Territory> territoryList = new ArrayList<Territory>();
		ArrayList<Area> areaList = new ArrayList<Area>();
		HashSet<Link> linkSet = new HashSet<Link>();
		ArrayList<AreaPoint> vertList = new ArrayList<AreaPoint>();
		ArrayList<Line> mountainList = new ArrayList<Line>();
		// Collects the border segments between territories of different continents, filled by
		// populateLinks.
		Path continentPath = new Path();
		
		/*
		 * Define current working objects
		 */
		Continent cWork = null;
		Territory tWork = null;
		Area aWork = null;
		Rect boundsWork = null;
		int numTerritories = 0;
		int numAreas = 0;
		String troopMapStr = "";
		
		//Begin XML Loop
		XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput (mapFile, null);

        // Steps past the start-of-document event so the loop begins at the first real event.
        xpp.next (); // Start
        int eventType = xpp.getEventType ();
        while (eventType != XmlPullParser.END_DOCUMENT){
        	if(eventType == XmlPullParser.START_TAG) {         	
        		
        		if (xpp.getName ().equals ("map"))
        		{
        			troopMapStr = xpp.getAttributeValue ("drisk", "troopMap");
        			map.setSize (getIntAttribute (xpp.getAttributeValue ("drisk", "width"), 0), getIntAttribute (xpp.getAttributeValue ("drisk", "height"), 0));
        			map.setOrientation (xpp.getAttributeValue ("drisk", "orientation"));
        		}
        		else if (xpp.getName ().equals ("continent"))
        		{
        			// The continent index is the size of continentList, which grows only at a
        			// continent end tag, so it equals the number of continents already closed.
        			cWork = new Continent (continentList.size(), xpp.getAttributeValue ("drisk", "name"), getIntAttribute (xpp.getAttributeValue ("drisk", "bonus"), 0));
        		}
        		else if (xpp.getName ().equals ("territory"))
        		{
        			//Make a Territory
        			tWork = new Territory (getIntAttribute (xpp.getAttributeValue ("drisk", "id"), -1), numTerritories, cWork);
        			Point center = new Point (getIntAttribute (xpp.getAttributeValue ("drisk", "centerx"), 0), getIntAttribute (xpp.getAttributeValue ("drisk", "centery"), 0));
        			tWork.setCenter (center);
        			
        			// Starts as an all-zero Rect, so left == right and expandBounds seeds it
        			// around the territory's first vertex.
        			boundsWork = new Rect ();
        			
        			numTerritories += 1;
        		}
        		else if (xpp.getName ().equals ("area"))
        		{
        			aWork = new Area (tWork);
        			numAreas += 1;
        		}
        		else if (xpp.getName ().equals ("link"))
        		{
        			// The link's source is the enclosing territory's id, so a link tag must sit
        			// inside a territory; a missing target gives -1, and missing control points
        			// give Link.NO_CONTROL.
        			Link lWork = new Link (tWork.getId (), getIntAttribute (xpp.getAttributeValue ("drisk", "target"), -1), getIntAttribute (xpp.getAttributeValue ("drisk", "controlx"), Link.NO_CONTROL), getIntAttribute (xpp.getAttributeValue ("drisk", "controly"), Link.NO_CONTROL));
        			linkSet.add (lWork);
        		}
        		else if (xpp.getName ().equals ("vert"))
        		{
        			//Make an AreaPoint
        			AreaPoint vWork = new AreaPoint (getIntAttribute (xpp.getAttributeValue ("drisk", "x"), 0), getIntAttribute (xpp.getAttributeValue ("drisk", "y"), 0), getBooleanAttribute (xpp.getAttributeValue ("drisk", "mountain"), false));
        			// A mountain line joins each pair of consecutive mountain vertices; for verts
        			// A(mountain), B(mountain), C(not) only A-B is added.
        			if (vWork.isMountain () && vertList.size () > 0 && vertList.get (vertList.size () - 1).isMountain ()) {
        				Line newLine = new Line (vertList.get (vertList.size () - 1), vWork);
        				mountainList.add (newLine);
        			}
        			expandBounds (boundsWork, vWork.x, vWork.y);
        			vertList.add (vWork);
        		}        		
        	}
        	else if(eventType == XmlPullParser.END_TAG) {
        		if (xpp.getName ().equals ("continent"))
        		{
        			cWork.setTerritories (territoryList.toArray (new Territory[territoryList.size ()]));
        			territoryList.clear ();
        			continentList.add (cWork);
        		}
        		else if (xpp.getName ().equals ("territory"))
        		{
        			tWork.setAreas (areaList.toArray (new Area[areaList.size ()]));
        			tWork.setBounds (boundsWork);
        			areaList.clear ();
        			territoryList.add (tWork);
        		}
        		else if (xpp.getName ().equals ("area"))
        		{
        			// Closes the ring: if the first and last vertices are both mountains, they are
        			// joined too; an area with no verts fails here at get(0).
        			if (vertList.get (0).isMountain () && vertList.get (vertList.size () - 1).isMountain ()) {
        				Line newLine = new Line (vertList.get (vertList.size () - 1), vertList.get (0));
        				mountainList.add (newLine);
        			}
        			aWork.setVerts (vertList.toArray (new AreaPoint[vertList.size ()]));
        			vertList.clear ();
        			areaList.add (aWork);
        		}
        	}
        	eventType = xpp.next ();
        }
        
        //Parse troopMap
        String[] troopMapStrs = troopMapStr.split (",");
        int[] troopMap = new int[troopMapStrs.length];
        for (int i = 0; i < troopMapStrs.length; i++)
        	troopMap[i] = Integer.parseInt (troopMapStrs[i]);
    	
        map.setAttributes (troopMap, numAreas);
        map.setContinents (continentList.toArray (new Continent[continentList.size ()]), numTerritories);
		// Must run after setContinents, since generateBorderLinks and populateLinks read
		// territories from the map.
		generateBorderLinks (linkSet, map);
		populateLinks (linkSet, map, continentPath);
		Link[] linkArray = linkSet.toArray (new Link[linkSet.size ()]);
		// Indexes follow the HashSet's iteration order, not the XML order.
		for (int i = 0; i < linkArray.length; i++)
			linkArray[i].setIndex (i);
		map.setLinks (linkArray);
		map.setContinentPath (continentPath);
		map.setMountainLines (mountainList.toArray (new Line[mountainList.size ()]));
	}
	
	/**
	 * The first point sets an 8-unit box around itself: (100,50) gives (96,46,104,54), and a later
	 * (120,40) widens right to 120 and top to 40. Once seeded, the width is at least 8, so the
	 * reset branch runs only once per territory.
	 */
	private static void expandBounds (Rect bounds, int x, int y)
	{
		if (bounds.left == bounds.right) //Reset boundaries around the first point
			bounds.set (x - 4, y - 4, x + 4, y + 4);
		else {
			if (x < bounds.left)
				bounds.left = x;
			if (y < bounds.top)
				bounds.top = y;
			if (x > bounds.right)
				bounds.right = x;
			if (y > bounds.bottom)
				bounds.bottom = y;
		}
	}
	
	/**
	 * Only pairs in different continents add their shared border paths to the continent outline.
	 */
	private static void addToContinentBorders (Territory t1, Territory t2, Path continentPath)
	{
		if (t1.getContinent () != t2.getContinent ()) {
			Path[] p = t1.getContinentPaths (t2);
			for (int i = 0; i < p.length; i++)
				continentPath.addPath (p[i]);
		}
	}
	
	/**
	 * Every ordered pair is tested, so adjacent territories A and B give one link built from (A,B)
	 * and one from (B,A), with n*(n-1) border checks in all.
	 */
	private static void generateBorderLinks (HashSet<Link> links, Map map)
	{
		Territory[] territories = map.getTerritories ();
		for (int i = 0; i < territories.length; i++)
			for (int j = 0; j < territories.length; j++)
				if (i != j && territories[i].borders (territories[j])) {
					Link link = new Link ();
					link.setParameters (territories[i], territories[j], false);
					links.add (link);
				}
	}
	
	private static void populateLinks (HashSet<Link> links, Map map, Path continentPath)
	{
		Iterator<Link> iter = links.iterator ();
		while (iter.hasNext ()) {
			Link link = iter.next ();
			// Links made by generateBorderLinks already hold territories; links from the XML hold
			// only ids and are resolved here, with the third parameter true when the two
			// territories share no border.
			if (link.getT1 () != null)
			{
				addToContinentBorders (link.getT1 (), link.getT2 (), continentPath);
			} else {
				Territory t1 = map.getTerritoryFromID (link.getId1 ());
				Territory t2 = map.getTerritoryFromID (link.getId2 ());
				link.setParameters (t1, t2, !(t1.borders (t2)));
				addToContinentBorders (t1, t2, continentPath);
			}
		}
	}
	
	private static int getIntAttribute (String att, int default_val)
	{	
        // A missing attribute gives the default; a non-numeric one throws NumberFormatException
        // out of XMLRead.
        return (att != null) ? Integer.parseInt (att) : default_val;
	}
	
	private static boolean getBooleanAttribute (String att, boolean default_val)
	{	
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other present
        // value reads as false.
        return (att != null) ? Boolean.parseBoolean (att) : default_val;
	}
}
