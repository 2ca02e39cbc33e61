/*
 * A debug back door for the caller-ID app, run as an IntentService: each incoming intent's action
 * string picks one branch of onHandleIntent, and intents are handled one at a time on the
 * service's worker thread. Some branches change PropertySet values, always inside a lock on the
 * shared instance and followed by validate(). Query branches reply through a PendingIntent in the
 * "pendingintent" extra, with the answer placed in a fill-in Intent. Other branches reset or
 * reload the caller-ID cache and the device contacts from XML test data, where parseEntry turns
 * each element into a CallerIdEntry. One branch runs a multi-thread counter test against the same
 * PropertySet.
 */
package com.talmelix.ecid;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.talmelix.ecid.rps.RequestJob;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements Constants, which brings in its shared constants.
 */
public class DbgService extends IntentService implements Constants
{
	/**
	 * Static, so one lock covers every instance of the service; it keeps a contact wipe and a
	 * contact reload from interleaving with another wipe.
	 */
	protected static Object contactsLock = new Object();
	
	/**
	 * Empties both stores that hold caller-ID data: the cache rows from EcidCache and the saved
	 * pictures in PictureStore. Both cache loading and the "clearecidcache" action begin with this
	 * call.
	 */
	private void resetCaches()
	{
        EcidCache ecidCache = EcidCache.getInstance(this);
        ecidCache.clearAll();
        PictureStore.clearAll();
	}
	
	/**
	 * Checks that a PropertySet counter adds up correctly when many threads use it. The outer lock
	 * is held for the whole run, so no other thread using this method can step in between the
	 * first read and the restore. For example, with initialCount 5 and iterations 100, finalCount
	 * must be 105 for "ok". The key is then put back to 5, so repeated runs leave the stored value
	 * unchanged.
	 */
	final void incrementCounterTest( int threadNumber, PropertySet props, String key, int iterations )
	{
		boolean success = true;
		synchronized( props )
		{
			int initialCount = props.getIntOr( key, 0 );
			Log.d( "DbgService", String.format( "Thread %d initial= %d", threadNumber, initialCount ) );
			
			for( int i = 0; i < iterations; i++ )
			{
				// Java monitors are reentrant, so taking the same lock again inside the outer
				// block does not block. It only wraps each read-modify-write step on its own.
				synchronized( props )
				{
					props.setInt( key, props.getIntOr( key, 0 ) + 1 );
				}
			}
			int finalCount = props.getIntOr(  key, 0 );
			Log.d( "DbgService", String.format( "Thread %d final= %d (%d)", threadNumber, finalCount, (finalCount-initialCount) ) );

			// Restore the original
			props.setInt( key, initialCount );

			// The `* 1` means each loop pass should add exactly one. finalCount was captured
			// before the restore, so the restore does not change this check.
			if( finalCount != ( initialCount + ( iterations * 1 ) ) )
			{
				success = false;
			}
		}
		Log.d( "DbgService", "Thread " + threadNumber + " result is " + ( (success == true) ? "ok" : "WRONG" ) );
	}

	/**
	 * Deletes every contact the ContentResolver returns for Contacts.CONTENT_URI. Each row is
	 * deleted through its lookup-key URI.
	 */
	private void removeAllContacts()
	{
        ContentResolver cr = getContentResolver();
        // A null projection asks for all columns; only LOOKUP_KEY is read from each row.
        Cursor c = cr.query( ContactsContract.Contacts.CONTENT_URI, null, null, null, null );
        while( c.moveToNext() )
        {
    		Uri lookupUri = null;
            // The try is per row, so one failed delete is logged and the loop moves on to the next
            // contact.
            try
            {
	        	String lookupKey = c.getString(  c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY) );
		        lookupUri = Uri.withAppendedPath( ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey );
                int deleteCount = cr.delete( lookupUri, null, null );
                Log.d( "DbgService", "Remove contact \"" + lookupUri.toString() + "\" (delete count " + deleteCount + ")" );
            }
            catch( Exception e )
            {
                Log.e( "DbgService", "Failed to remove contact \"" + ((lookupUri != null) ? lookupUri.toString() : "null") + "\" - " + e.toString() );
                e.printStackTrace();
            }
        }
        c.close();
	}

	/**
	 * Rebuilds the caller-ID cache from XML test data. An external "nametestdata.xml" file is
	 * preferred; if that read returns null, the bundled "default_oemtest.xml" asset is used.
	 * Returns true only if at least one valid entry was parsed.
	 */
	private boolean loadCacheFromXml()
	{
		boolean success = false;

		Log.d( "DbgService", "Reading name data from nametestdata.xml" );
		byte[] xmlData = EcidUtils.readExternalFile( this,  "nametestdata.xml" );
		if( xmlData == null )
		{
			Log.d( "DbgService", "Reading name data from ASSET " + "default_oemtest.xml" );
			// Use the default file included in the build
			xmlData = EcidUtils.readAsset( "default_oemtest.xml" );
		}
		
		// If neither source could be read, the method returns false without touching the caches.
		if( xmlData == null )
		{
			success = false;
		}
		else
		{
			// The caches are cleared before parsing starts. A parse failure or a thrown exception
			// after this point therefore leaves them empty, not as they were.
			resetCaches();
            EcidCache ecidCache = EcidCache.getInstance(this);
			try
			{
				Element xmlRoot = EcidUtils.parseXml( xmlData );
				if( xmlRoot == null )
				{
					Log.e( "DbgService", "XML Parse Failed");
					success = false;
				}
				else
				{
					ArrayList<CallerIdEntry> newEntries = new ArrayList<CallerIdEntry>();
					// Only a root element named "testdata" is read. Any other root leaves
					// newEntries empty, so nothing is saved and the method returns false.
					if( "testdata".equals( xmlRoot.getNodeName() ) )
					{
						for( Node child = xmlRoot.getFirstChild(); child != null; child = child.getNextSibling() )
						{
							// Ignore all whitespace and other node types
			                if( child.getNodeType() != Node.ELEMENT_NODE )
			                {
			                	continue;
			                }
							CallerIdEntry entry = parseEntry( (Element)child );
							if( entry != null )
							{
								newEntries.add( entry );
								Log.d( "DbgService", "Entry " + entry.phoneNumber + " added." );
								success = true;
							}
						}
					}
					
					// Row numbers follow the element order in the file, starting at 0. For
					// example, three valid entries get rows 0, 1 and 2; skipped elements use no
					// number.
					int rowNumber = 0;
			        ArrayList<String> fnfNumbers = new ArrayList<String>();
					for( CallerIdEntry entry : newEntries )
					{
						entry.rowNumber = rowNumber++;
						ecidCache.saveRow(entry);
						// Pictures are stored under the entry's phone number; parseEntry only sets
						// rawPicture when a matching asset was found.
						if( entry.rawPicture != null )
						{
							PictureStore.saveImage( entry.phoneNumber, entry.rawPicture, entry.pictureMimeType );
						}
						if( entry.friendsAndFamily )
						{
							fnfNumbers.add(entry.phoneNumber);
						}
					}
					// setFnfList runs only when at least one entry has friendsAndFamily set. With
					// none, the list is not touched after the reset.
					if( fnfNumbers.size() > 0 )
					{
						ecidCache.setFnfList( fnfNumbers.toArray( new String[fnfNumbers.size()] ) );
					}
				}
			}
			catch( Exception e )
			{
				Log.e( "DbgService", "Error populating cache " + e.toString() );
				e.printStackTrace();			
			}
		}

		return success;
	}
	
	/**
	 * Works like loadCacheFromXml, but adds each parsed entry as a device contact through
	 * insertContact instead of a cache row. The same sources are tried: an external
	 * "contacttestdata.xml" first, then the bundled asset. The caller removes the existing
	 * contacts first.
	 */
	private boolean loadContactsFromXml()
	{
		boolean success = false;

		Log.d( "DbgService", "Reading contacts data from contacttestdata.xml" );
		byte[] xmlData = EcidUtils.readExternalFile( this,  "contacttestdata.xml" );
		if( xmlData == null )
		{
			Log.d( "DbgService", "Reading contacts data from ASSET " + "default_oemtest.xml" );
			// Use the default file included in the build
			xmlData = EcidUtils.readAsset( "default_oemtest.xml" );
		}

		
		// On an unreadable file, a failed parse or a wrong root name, success stays false and no
		// contacts are added.
		if( xmlData != null )
		{
			try
			{
				Element xmlRoot = EcidUtils.parseXml( xmlData );
				if( xmlRoot == null )
				{
					Log.e( "DbgService", "XML Parse Failed");
				}
				else if( "testdata".equals( xmlRoot.getNodeName() ) )
				{
					for( Node child = xmlRoot.getFirstChild(); child != null; child = child.getNextSibling() )
					{
						// Ignore all whitespace and other node types
		                if( child.getNodeType() != Node.ELEMENT_NODE )
		                {
		                	continue;
		                }
						CallerIdEntry entry = parseEntry( (Element)child );
						if( entry != null )
						{
							Log.d( "DbgService", "Entry " + entry.phoneNumber + " added." );
							// insertContact is called with two null arguments for each entry;
							// success becomes true after the first entry is handled.
							entry.insertContact( this, null, null );
							success = true;
						}
					}
				}
			}
			catch( Exception e )
			{
				Log.e( "DbgService", "Error populating contacts " + e.toString() );
				e.printStackTrace();			
			}
		}
		
		return success;
	}
	
	/**
	 * Starts 20 LicenseLengthTask threads that share one PropertySet, each given its own index.
	 * After a fixed pause it starts a ResetLicenseLengthTask. Returns -1 when no PropertySet
	 * instance is available, and 0 otherwise.
	 */
	private int startConcurrencyTest()
	{
		int errorCode = 0;
		PropertySet props = PropertySet.getInstance();
		if( props != null )
		{
			final int NUM_THREADS = 20;
			for( int i = 0; i < NUM_THREADS; i++ )
			{
				new Thread( new LicenseLengthTask(this, i, props ) ).start();
			}
			
			// Wait for the counter threads to finish
			try
			{
				// A fixed four-second sleep stands in for joining the threads. Threads still
				// running when it ends can overlap with the reset task started next.
				Thread.sleep( 4000L );
			}
			catch( InterruptedException e )
			{
				e.printStackTrace();
			}
			new Thread( new ResetLicenseLengthTask(this, props ) ).start();
		}
		else
		{
			errorCode = -1;
		}
		return errorCode;
	}
	
	public DbgService()
    {
		super( "DbgService" );
    }

	
    /**
     * Builds a CallerIdEntry from an "entry" element (the name match ignores case). Returns null
     * for any other element or when the phone number is empty. The time attributes are offsets in
     * seconds from the moment of parsing, not absolute times.
     */
    protected CallerIdEntry parseEntry( Element element )
    {
    	CallerIdEntry entry = null;
		
    	if( "entry".equalsIgnoreCase( element.getNodeName() ) )
		{
    		entry = new CallerIdEntry();
    		// The number is stored with its separator characters removed by PhoneNumberUtils. A
    		// missing "pn" attribute gives an empty string, which is rejected below.
    		entry.phoneNumber = PhoneNumberUtils.stripSeparators( element.getAttribute( "pn" ) );
    		// Only the exact value "1" counts as true for either flag; any other value, or no
    		// attribute, gives false.
    		entry.friendsAndFamily = "1".equals( element.getAttribute( "fnf" ) );
    		entry.inNetwork = "1".equals( element.getAttribute( "m2m" ) );

	        // Strip the date strings into the cache entry
    		long timeNow = System.currentTimeMillis();
	        String lastRefreshTimeString = element.getAttribute( "lastrefreshtime" );
	        // A leading "+" is removed before parsing, so "+30" and "30" mean the same offset.
	        if( lastRefreshTimeString.startsWith( "+" ) )
	        {
	            lastRefreshTimeString = lastRefreshTimeString.substring( 1 );
	        }
	        long refreshTimeOffsetMs = 0;
	        if( lastRefreshTimeString.length() > 0 )
	        {
    			int refreshTimeSec = EcidUtils.parseIntOrDefault( lastRefreshTimeString, 10, 0 );
	            // Multiplying by a long keeps large values from overflowing int. For example,
	            // 3,000,000 seconds becomes 3,000,000,000 ms, which is past the int limit.
	            refreshTimeOffsetMs = refreshTimeSec * 1000L;
	        }
	        entry.lastRefreshTime = new Time();
	        // An empty or unparsable attribute gives an offset of 0, so the time becomes the parse
	        // moment. "+60" gives now plus 60,000 ms.
	        entry.lastRefreshTime.set( timeNow + refreshTimeOffsetMs );
	        
	        // Strip the last call date string into the cache entry
	        String lastCallTimeString = element.getAttribute( "lastcalltime" );
	        if( lastCallTimeString.startsWith( "+" ) )
	        {
	            lastCallTimeString = lastCallTimeString.substring( 1 );
	        }
	        
	        long callTimeOffsetMs = 0;
	        if( lastCallTimeString.length() > 0 )
	        {
    			int callTimeSec = EcidUtils.parseIntOrDefault( lastCallTimeString, 10, 0 );
	        	callTimeOffsetMs = callTimeSec * 1000L;
	        }
    		entry.lastCallTime = new Time();
    		entry.lastCallTime.set( timeNow + callTimeOffsetMs );
    		
    		entry.name = EcidUtils.getChildText( element, "name" );
    		entry.firstName = EcidUtils.getChildText( element, "fname" );
    		entry.lastName = EcidUtils.getChildText( element, "lname" );
    		entry.businessName = EcidUtils.getChildText( element, "bname" );
    		
    		// The phone number is checked only after the other fields are read, so an entry with
    		// no number is still fully built and then thrown away.
    		if( TextUtils.isEmpty( entry.phoneNumber ) )
    		{
    			Log.w( "DbgService", "No phone number in entry" );
    			entry = null;
    		}
    		else
    		{
    			String pictureIndex = element.getAttribute( "picture" );
    			// The "picture" attribute is an index into bundled asset names. For example, "3"
    			// looks for "pictureme3.jpg" and then "pictureme3.png".
    			if( TextUtils.isEmpty( pictureIndex ) == false )
    			{
    				// Insert the picture too
    				entry.pictureId = entry.phoneNumber;
    		        // pictureId is set to the phone number even when neither asset exists. In that
    		        // case rawPicture stays unset, and loadCacheFromXml saves no image.
    		        byte[] imageData = EcidUtils.readAsset( "pictureme" +  pictureIndex + ".jpg" );
    		        if( imageData != null )
    		        {
    		            entry.pictureMimeType = "image/jpeg";
    	                entry.rawPicture = imageData;
    		        }
    		        else
    		        {
        		        imageData = EcidUtils.readAsset( "pictureme" +  pictureIndex + ".png" );
        		        if( imageData != null )
        		        {
        		            entry.pictureMimeType = "image/png";
                            entry.rawPicture = imageData;
        		        }
    		        }
    			}
    		}
		}
    	
    	return entry;
    }

	@Override
	protected void onHandleIntent( Intent intent )
	{
		// The action string picks one branch; an action that matches no branch is ignored without
		// any message.
		String action = intent.getAction();
		if( action.equals( "logpropset" ) )
		{
			PropertySet props = PropertySet.getInstance();
			EcidUtils.logLines( "DbgService", props.toXml().getBytes(), "ECID PROPERTY SET" );
		}
		else if( action.equals( "clearpropset" ) )
		{
			PropertySet.clearAndReload();
			Log.d( "DbgService", "ECID property set - cleared" );
		}
		else if( action.equals( "clearecidcache" ) )
		{
			resetCaches();
			Log.d( "DbgService", "ECID Cache - cleared" );
		}
		else if( action.equals( "removecacheentry" ) )
		{
			// A -1 default marks a missing extra, so any negative row number is discarded.
			final int rowNumber = intent.getIntExtra( "rownumber", -1 );
			if( rowNumber < 0 )
			{
				Log.d( "DbgService", "Discard intent with no row number" );
			}
			else
			{
				Log.d( "DbgService", "ECID Cache - remove row " + rowNumber );
			    EcidCache ecidCache = EcidCache.getInstance(this);
			    ecidCache.clearRow( rowNumber );
			}
		}
		else if( action.equals( "setenvironment" ) )
		{
			final int UNDEFINED = -1;
			
			String env = intent.getStringExtra( "name" );
			String defName = intent.getStringExtra( "defname" );
			String wsName = intent.getStringExtra( "wsname" );
			if( env == null || defName == null || wsName == null )
			{
				Log.d( "DbgService", "Discard intent with no name" );
			}
			else
			{
				// A port of -1 (or any negative value) means no port was given, and the stored
				// Ops.Host.DefPort is left as it is.
				int port = intent.getIntExtra( "port",  UNDEFINED );
				Log.d( "DbgService", "Set host environment to \"" + env + "\"" );
				Log.d( "DbgService", "Set host defName to \"" + defName + "\"" );
				Log.d( "DbgService", "Set host wsName to \"" + wsName + "\"" );
				
				PropertySet props = PropertySet.getInstance();
				// All host settings are written and validated under one lock on the shared
				// PropertySet, so other code locking it never sees a partly updated environment.
				synchronized( props )
				{
					props.setString( "Ops.Host.Env", env );
					props.setString( "Ops.Host.DefName", defName );
					props.setString( "Ops.Host.WsName", wsName );
					if( port >= 0 )
					{
						props.setInt( "Ops.Host.DefPort", port );
						Log.d( "DbgService", "Set host port to " + port );
					}
					props.validate();
				}
			}
		}
		else if( action.equals( "gettextsmsreceiverstate" ) )
		{
			// Every query branch replies the same way: the answer goes into a new Intent, and
			// PendingIntent.send merges its extras into the reply sent to whoever created the
			// PendingIntent.
			PendingIntent pi = (PendingIntent)intent.getParcelableExtra( "pendingintent" );
			if( pi == null )
			{
				Log.d( "DbgService", "Discard getintproperty intent with no pendingintent" );
			}
			else
			{
				Intent result = new Intent();
                result.putExtra( "enabled", App.isSmsReceiverEnabled() );
				try
				{
					// A send failure is printed and otherwise ignored; the caller simply gets no
					// reply.
					pi.send( this, 0, result );
				}
				catch( Exception e )
				{
					// This is thrown if the PendingIntent has been cancelled
					e.printStackTrace();
				}
			}
		}
		else if( action.equals( "toggletextsmsreceiver" ) )
		{
			boolean enable = false;
			// The new state is the opposite of App's current state. It is stored as 1 or 0 in the
			// property set, and then applied through App.setSmsReceiverEnabled.
			if( App.isSmsReceiverEnabled() == false )
			{
				enable = true;
			}
			PropertySet props = PropertySet.getInstance();
			synchronized( props )
			{
				props.setInt( "State.EnableTextSMSReceiver", (enable ? 1 : 0) );
				props.validate();
			}
            App.setSmsReceiverEnabled( enable );
		}
		else if( action.equals( "toggleitemid" ) )
		{
			PropertySet props = PropertySet.getInstance();
			// The current value is read before the lock is taken, and the opposite is written as 0
			// or 1. For example, true becomes 0. Each "toggle…" branch below follows the same
			// pattern.
			boolean invalidItemId = props.getBoolean( "State.InvalidItemID" );
			Log.d( "DbgService", "Set invalid itemID to " + (invalidItemId ? 0 : 1) );
			synchronized( props )
			{
				props.setInt( "State.InvalidItemID", invalidItemId ? 0 : 1 );
				props.validate();
			}
		}
		else if( action.equals( "toggleuploadicon" ) )
		{
			PropertySet props = PropertySet.getInstance();
			boolean set = props.getBoolean( "State.Prefs.ShowUploadIcon" );
			Log.d( "DbgService", "Set upload icon visibility to " + (set ? 0 : 1) );
			synchronized( props )
			{
				props.setInt( "State.Prefs.ShowUploadIcon", set ? 0 : 1 );
				props.validate();
			}
		}
		else if( action.equals( "togglescreenreview" ) )
		{
			PropertySet props = PropertySet.getInstance();
			boolean set = props.getBoolean( "State.Prefs.ShowScreenReviewIcon" );
			Log.d( "DbgService", "Set screen review visibility to " + (set ? 0 : 1) );
			synchronized( props )
			{
				props.setInt( "State.Prefs.ShowScreenReviewIcon", set ? 0 : 1 );
				props.validate();
			}
		}
		else if( action.equals( "togglecachevisibilityoverride" ) )
		{
			PropertySet props = PropertySet.getInstance();
			boolean set = props.getBoolean( "State.Prefs.CacheVisibilityOverride" );
			Log.d( "DbgService", "Set cache visibility override to " + (set ? 0 : 1) );
			synchronized( props )
			{
				props.setInt( "State.Prefs.CacheVisibilityOverride", set ? 0 : 1 );
				props.validate();
			}
		}
		else if( action.equals( "endofcall" ) )
		{
			// A fixed number is queued as a pending message before EndOfCallService is started, so
			// the service has something to handle.
			App.addPendingMessage( "2065551212" );
			Intent eocIntent = new Intent( this, EndOfCallService.class );
			startService( eocIntent );
		}
		else if( action.equals( "processcasresponse" ) )
		{
			final String responseXml = intent.getStringExtra( "response" );
			if( responseXml != null )
			{
				// The given XML text is fed to RequestJob as if it were a server response. A
				// non-zero result is logged along with its error message.
				final int result = RequestJob.processResponseString( this, responseXml );

				if( result != 0 )
				{
					Log.w( "DbgService", "XML response handling failed (" + EcidUtils.errorMessage( result ) + ")" );
				}
			}
		}
		else if( action.equals( "getintproperty" ) )
		{
			PendingIntent pi = (PendingIntent)intent.getParcelableExtra( "pendingintent" );
			if( pi == null )
			{
				Log.d( "DbgService", "Discard getintproperty intent with no pendingintent" );
			}
			else
			{
				final String propName = intent.getStringExtra( "name" );
				if( propName == null )
				{
					Log.d( "DbgService", "Discard getintproperty intent with no name" );
				}
				else
				{
					Intent result = new Intent();
		        	result.putExtra( "name", propName );
		        	// Missing properties are reported as 0, so the caller cannot tell an unset
		        	// property from a stored zero.
		        	int value = PropertySet.getInstance().getIntOr( propName, 0 );
		        	result.putExtra( "value", value );
					try
					{
						pi.send( this, 0, result );
					}
					catch( Exception e )
					{
						// This is thrown if the PendingIntent has been cancelled
						e.printStackTrace();
					}
				}
			}
		}
		else if( action.equals( "getstringproperty" ) )
		{
			PendingIntent pi = (PendingIntent)intent.getParcelableExtra( "pendingintent" );
			if( pi == null )
			{
				Log.d( "DbgService", "Discard getstringproperty intent with no pendingintent" );
			}
			else
			{
				final String propName = intent.getStringExtra( "name" );
				if( propName == null )
				{
					Log.d( "DbgService", "Discard getstringproperty intent with no name" );
				}
				else
				{
		        	String value = PropertySet.getInstance().getString( propName );
					Intent result = new Intent();
		        	result.putExtra( "name", propName );
		        	// A null string property is sent as "", so the reply always contains a
		        	// non-null value.
		        	result.putExtra( "value", (value == null) ? "" : value );
					try
					{
						pi.send( this, 0, result );
					}
					catch( Exception e )
					{
						// This is thrown if the PendingIntent has been cancelled
						e.printStackTrace();
					}
				}
			}
		}
		else if( action.equals( "setintproperty" ) )
		{
			final String propName = intent.getStringExtra( "name" );
			if( propName == null )
			{
				Log.d( "DbgService", "Discard getintproperty intent with no name" );
			}
			else
			{
				final int value = intent.getIntExtra( "value", 0 );
		        Log.d( "DbgService", "setintproperty: " + propName + " -> " + value );
				PropertySet props = PropertySet.getInstance();
				synchronized( props )
				{
					props.setInt( propName, value );
					props.validate();
				}
			}
		}
		else if( action.equals( "getactivefeatures" ) )
		{
			PendingIntent pi = (PendingIntent)intent.getParcelableExtra( "pendingintent" );
			if( pi == null )
			{
				Log.d( "DbgService", "Discard getactivefeatures intent with no pendingintent" );
			}
			else
			{
				ArrayList<String> activeFeatures = new ArrayList<String>();
				PropertySet props = PropertySet.getInstance();
				// Only the keys under "ActiveFeatures" whose integer value is above 0 are
				// returned. For example, values {A:2, B:0} give ["A"]. An empty result is sent as
				// an empty array, not as null.
				String[] feats = props.getKeys( "ActiveFeatures" );
				for( int i = 0; i < feats.length; i++ )
				{
					int featureIndex = props.getIntOr( "ActiveFeatures." + feats[i], 0 );
					if( featureIndex > 0 )
					{
						activeFeatures.add( feats[i] );
					}
				}
				int featCount = activeFeatures.size();
				Intent result = new Intent();
	        	result.putExtra( "features", (featCount > 0) ? activeFeatures.toArray( new String[featCount] ) : new String[0] );

				try
				{
					pi.send( this, 0, result );
				}
				catch( Exception e )
				{
					//This is thrown if the PendingIntent has been cancelled
					e.printStackTrace();
				}
			}
		}
		else if( action.equals( "getactivelicenses" ) )
		{
			PendingIntent pi = (PendingIntent)intent.getParcelableExtra( "pendingintent" );
			if( pi == null )
			{
				Log.d( "DbgService", "Discard getactivefeatures intent with no pendingintent" );
			}
			else
			{
				ArrayList<String> activeLicenses = new ArrayList<String>();
				PropertySet props = PropertySet.getInstance();
				int size = props.getSize( "ActiveLicenses" );
				for( int i = 0; i < size; i++ )
				{
					// A missing LicId reads as -1. A license whose definition key or LicType
					// cannot be found is left out of the reply. Each included license is shown as
					// "[id type]", for example "[7 Trial]".
					final int licId = props.getIntOr( "ActiveLicenses[" + i + "].LicId", -1 );
					String licType = null;
					String licDef = EcidLicenseState.findLicenseDefKey( props, "Ecid", licId );
					if( licDef != null )
					{
						licType = props.getString( licDef + ".LicType" );
					}
					if( licType != null )
					{
						activeLicenses.add( "[" + licId + " " + licType + "]" );
					}
				}
				int licCount = activeLicenses.size();
				Intent result = new Intent();
	        	result.putExtra( "licenses", (licCount > 0) ? activeLicenses.toArray( new String[licCount] ) : new String[0] );

				try
				{
					pi.send( this, 0, result );
				}
				catch( Exception e )
				{
					//This is thrown if the PendingIntent has been cancelled
					e.printStackTrace();
				}
			}
		}
		else if( action.equals( "getitemid" ) )
		{
			PendingIntent pi = (PendingIntent)intent.getParcelableExtra( "pendingintent" );
			if( pi == null )
			{
				Log.d( "DbgService", "Discard getitemid intent with no pendingintent" );
			}
			else
			{
				Intent result = new Intent();
	        	result.putExtra( "itemid", EcidUtils.buildClientId( this ) );
	        	
				try
				{
					pi.send( this, 0, result );
				}
				catch( Exception e )
				{
					//This is thrown if the PendingIntent has been cancelled
					e.printStackTrace();
				}
			}
		}
		else if( action.equals( "getcasdomain" ) )
		{
			PendingIntent pi = (PendingIntent)intent.getParcelableExtra( "pendingintent" );
			if( pi == null )
			{
				Log.d( "DbgService", "Discard getcasdomain intent with no pendingintent" );
			}
			else
			{
				Intent result = new Intent();
	        	result.putExtra( "casdomain", "cas-domain.example" );
	        	
				try
				{
					pi.send( this, 0, result );
				}
				catch( Exception e )
				{
					//This is thrown if the PendingIntent has been cancelled
					e.printStackTrace();
				}
			}
		}
		else if( action.equals( "getcasauthstatus" ) )
		{
			PendingIntent pi = (PendingIntent)intent.getParcelableExtra( "pendingintent" );
			if( pi == null )
			{
				Log.d( "DbgService", "Discard getcasauthstatus intent with no pendingintent" );
			}
			else
			{
				String status = "";
   				PropertySet props = PropertySet.getInstance();
   				// A non-empty "Private.st.ha" gives "Complete". Otherwise the two temp keys add
   				// "TEMP1 " and/or "TEMP2 ". For example, both set gives "TEMP1 TEMP2 ", and
   				// neither gives "None".
   				String hash = props.getString( "Private.st.ha" );
   				if( TextUtils.isEmpty( hash ) == false )
   				{
   					status = "Complete";
   				}
   				else 
   				{
   					String hashTemp = props.getString( "Private.st.t1" );
   					if( TextUtils.isEmpty( hashTemp ) == false )
   					{
   						status += "TEMP1 ";
   					}
   					hashTemp = props.getString( "Private.st.t2" );
   					if( TextUtils.isEmpty( hashTemp ) == false )
   					{
   						status += "TEMP2 ";
   					}
   					if( status.length() <= 0 )
   					{
   						status = "None";
   					}
   				}
	        	
				Intent result = new Intent();
	        	result.putExtra( "casauthstatus", status );

				try
				{
					pi.send( this, 0, result );
				}
				catch( Exception e )
				{
					//This is thrown if the PendingIntent has been cancelled
					e.printStackTrace();
				}
			}
		}
		else if( action.equals( "getrpsfailoverindex" ) )
		{
			PendingIntent pi = (PendingIntent)intent.getParcelableExtra( "pendingintent" );
			if( pi == null )
			{
				Log.d( "DbgService", "Discard getrpsfailoverindex intent with no pendingintent" );
			}
			else
			{
				Intent result = new Intent();
	        	// Reports the failover count kept by the RequestProcessor singleton.
	        	result.putExtra( "failoverindex", com.talmelix.ecid.rps.RequestProcessor.getInstance().getFailoverCount() );
	        	
				try
				{
					pi.send( this, 0, result );
				}
				catch( Exception e )
				{
					//This is thrown if the PendingIntent has been cancelled
					e.printStackTrace();
				}
			}
		}
		else if( action.equals( "resetrpsfailover" ) )
		{
			com.talmelix.ecid.rps.RequestProcessor.getInstance().resetFailover();
		}
		else if( action.equals( "getrpsdropfailoverindex" ) )
		{
			PendingIntent pi = (PendingIntent)intent.getParcelableExtra( "pendingintent" );
			if( pi == null )
			{
				Log.d( "DbgService", "Discard getrpsdropfailoverindex intent with no pendingintent" );
			}
			else
			{
				Intent result = new Intent();
	        	// The reply value is -1 when Ops.DropRequestFailoverIndex is not set.
	        	result.putExtra( "value", PropertySet.getInstance().getIntOr( "Ops.DropRequestFailoverIndex", -1 ) );
	        	
				try
				{
					pi.send( this, 0, result );
				}
				catch( Exception e )
				{
					//This is thrown if the PendingIntent has been cancelled
					e.printStackTrace();
				}
			}
		}
		else if( action.equals( "setcachefromxml" ) )
		{
			// Its boolean result is not used; failures show up only in the log.
			loadCacheFromXml();
		}
		else if( action.equals( "editcacheentry" ) )
		{
			// The row is fetched, its fields are overwritten from extras, and then it is saved
			// back. A missing name extra sets that field to null, not to its old value.
			final int rowNumber = intent.getIntExtra( "rownumber", -1 );
			if( rowNumber < 0 )
			{
				Log.d( "DbgService", "Discard editcacheentry intent with missing row number" );
			}
			else
			{
                EcidCache ecidCache = EcidCache.getInstance(this);
			    CallerIdEntry editRow = ecidCache.getRow( rowNumber );
				if( editRow == null )
				{
					Log.d( "DbgService", "Discard editcacheentry intent with invalid row number" );
				}
				else
				{
					editRow.phoneNumber = intent.getStringExtra( "phonenumber" );
					if( editRow.phoneNumber == null )
					{
						Log.d( "DbgService", "Discard editcacheentry intent with missing phone number" );
					}
					else
					{
						editRow.name = intent.getStringExtra( "name" );
						editRow.firstName = intent.getStringExtra( "fname" );
						editRow.lastName = intent.getStringExtra( "lname" );
						editRow.businessName = intent.getStringExtra( "bname" );
						
						editRow.inNetwork = intent.getBooleanExtra( "innetwork", false );
		                // The times are millisecond values. A negative value, or a missing extra
		                // (which reads as -1), keeps the row's current time.
		                long value = intent.getLongExtra( "lastrefreshtime", -1 );
		                if( value >= 0 )
		                {
			                editRow.lastRefreshTime = new Time();
			                editRow.lastRefreshTime.set( value );
		                }
		                value = intent.getLongExtra( "lastcalltime", -1 );
		                if( value >= 0 )
		                {
			                editRow.lastCallTime = new Time();
			                editRow.lastCallTime.set( value );
		                }
		                boolean fnfFlag = intent.getBooleanExtra( "fnf", false );
		                
		                Log.d( "DbgService", "Save edited cache entry - " + editRow.toString() );
		                ecidCache.saveRow( editRow );
		                // The fnf flag is saved through updateFnf, separately from saveRow, and is
		                // looked up by the edited phone number.
		                ecidCache.updateFnf( editRow.phoneNumber, fnfFlag );
					}
				}
			}
		}
		else if( action.equals( "getcacheentryextras" ) )
		{
			PendingIntent pi = (PendingIntent)intent.getParcelableExtra( "pendingintent" );
			if( pi == null )
			{
				Log.d( "DbgService", "Discard getintproperty intent with no pendingintent" );
			}
			else
			{
				final int rowNumber = intent.getIntExtra( "rownumber", -1 );
				if( rowNumber < 0 )
				{
					Log.d( "DbgService", "Discard getcacheentryextras intent with missing row number" );
				}
				else
				{
	                EcidCache ecidCache = EcidCache.getInstance(this);
				    final CallerIdEntry activeRow = ecidCache.getRow( rowNumber );
					if( activeRow == null )
					{
						Log.d( "DbgService", "Discard getcacheentryextras intent with invalid row number" );
					}
					else
					{
						Intent result = new Intent();
			        	// Replies with three values about the row: the stored cnamFiltered flag,
			        	// whether the cache has a PIM entry for its number, and whether isStale
			        	// says it needs a refresh.
			        	result.putExtra( "cnamfiltered", activeRow.cnamFiltered );
			        	result.putExtra( "addtocontacts", ecidCache.hasPimEntry(activeRow.phoneNumber) );
			        	result.putExtra( "shouldrefresh", activeRow.isStale() );
						try
						{
							pi.send( this, 0, result );
						}
						catch( Exception e )
						{
							// This is thrown if the PendingIntent has been cancelled
							e.printStackTrace();
						}
					}
				}
			}
		}
		else if( action.equals( "setcontactsfromxml" ) )
		{
			// The removal and the reload happen together under one lock, so a "clearcontacts"
			// intent cannot run between them.
			synchronized( contactsLock )
			{
				removeAllContacts();
				loadContactsFromXml();
			}
		}
		else if( action.equals( "clearcontacts" ) )
		{
			synchronized( contactsLock )
			{
				removeAllContacts();
			}
		}
		else if( action.equals( "testconcurrency" ) )
		{
			// startConcurrencyTest returns after about four seconds, once the reset task has been
			// started, while the started threads may still be running. "succeeded" only means a
			// PropertySet was available.
			int errorCode = startConcurrencyTest();
			if( errorCode != 0 )
			{
				Log.d( "DbgService", "Concurrency test failed with error " + errorCode );
			}
			else
			{
				Log.d( "DbgService", "Concurrency test succeeded" );
			}
		}
        else if( action.equals( "testtrialexpired" ) )
        {
            // The application context is passed, not the service, because the service's own
            // context does not outlive the handling of this intent.
            PictureController.navigate( getApplicationContext(), TrialDialogAction.TRIALEXPIRATIONNOTIFICATION );
        }
	}
}
