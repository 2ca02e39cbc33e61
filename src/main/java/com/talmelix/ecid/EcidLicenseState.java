/*
 * Keeps license, feature, preference and pending-action state as keyed values in a PropertySet;
 * every method is static and takes the set or fetches the shared instance. syncLicenseState is the
 * central step: it walks ActiveLicenses, resolves each entry against the Ecid.LicDefs definitions,
 * and derives substates, the UI license and the ActiveFeatures flags from them. Most other methods
 * read or write single keys such as State.Prefs.*, State.ActionSource and BP.Ecid.PendingAction*.
 * The writers lock the set, so callers can wrap them in their own synchronized blocks because Java
 * monitors are reentrant. The lookup helpers scan indexed keys of the form name[i] up to getSize.
 */
package com.talmelix.ecid;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

// Reads and updates the license-engine state stored in a {@link PropertySet}.
// All methods are static.
public class EcidLicenseState implements Constants
{
	/**
	 * Derives per-license substates and the active feature set from ActiveLicenses plus the
	 * license definitions. All the work runs while holding the lock on ps, so no other thread sees
	 * a half-updated state.
	 */
	public static void syncLicenseState(PropertySet ps)
	{
		// Both maps are used as sets: only the keys matter, and the values are always empty
		// strings.
		HashMap<String,String> newFeatures = new HashMap<String,String>();
		// Ids are stored as decimal strings so that they match the child names that
		// getKeys("ActiveLicenseSubstates") returns further down.
		HashMap<String,String> licenseIdLookup = new HashMap<String,String>();
		boolean isAnyLicense = false;

		synchronized(ps)
		{
			int activeLicenseCount = ps.getSize("ActiveLicenses");
			for (int i=0; i<activeLicenseCount; i++)
			{
				String licenseKey = "ActiveLicenses[" + i + "]";
				// Entries without a LicId are skipped and never recorded, the same as entries with
				// no matching definition.
				int licenseId = ps.getIntOr(licenseKey + ".LicId", -1);
				if (licenseId == -1)
				{
					continue;
				}
				String def = findLicenseDefKey(ps, "Ecid", licenseId);
				if (def == null)
				{
					Log.w("PropertyUtils", "ActiveLicense #" + i + " has unknown license ID " + licenseId);
					continue;
				}
				licenseIdLookup.put("" + licenseId, "");
				
				// Copy license substates that do not exist yet.
				String activeSubstateRoot = "ActiveLicenseSubstates." + licenseId; 
				String substateName = ps.getString(activeSubstateRoot + ".LicSubstate");
				// The initial substate is copied only once. After that the stored LicSubstate
				// survives later syncs, so this method never resets an existing substate.
				if (substateName == null)
				{
					// Copy the initial substate from the ActiveLicense.
					substateName = ps.getString(licenseKey + ".LicInitialSubstate");
					if (substateName != null)
					{
						ps.setString(activeSubstateRoot + ".LicSubstate", substateName);
						// The trial start count comes from the definition key
						// Lic-<substate>-calls; for example, substate "Trial" reads
						// <def>.Lic-Trial-calls. A result of -1 means the key is absent, and
						// nothing is written.
						int trialStartCount = ps.getIntOr(def + ".Lic-" + substateName + "-calls", -1);
						if (trialStartCount != -1)
						{
							ps.setInt(activeSubstateRoot + ".TrialStartCount", trialStartCount);
						}
					}
				}
				
				Date endDate = ps.getDate(licenseKey + ".LicEndDate");
				if (endDate != null)
				{
					// Copies the date into a new Date object so the stored substate value does not
					// share the instance read from the license.
					ps.setDate(activeSubstateRoot + ".LicEndDate", new Date(endDate.getTime()));
				}
				String features[] = null;
				
				if (substateName != null)
				{
					// A substate-specific feature list takes priority; when it is absent or empty,
					// the general LicFeatures keys are used instead.
					features = ps.getKeys(def + ".LicFeatures-" + substateName);
				}
				
				if (features == null || features.length <= 0)
				{
					features = ps.getKeys(def + ".LicFeatures");
				}
				
				// Whichever list supplied the names, each feature's on/off value is read from the
				// general <def>.LicFeatures node. Because put and remove act on one map across all
				// licenses, a later license overrides earlier ones: if license 0 enables X and
				// license 1 lists X as false, X ends up inactive.
				for (int j=0; j<features.length; j++)
				{
					if (ps.getBoolean(def + ".LicFeatures." + features[j]))
					{
						newFeatures.put(features[j], "");
					}
					else
					{
						newFeatures.remove(features[j]);
					}
				}

				boolean hasUI = ps.getBoolean(def + ".LicHasUI");
				// Each license with a UI overwrites the branch keys and State.UILicenseID, so the
				// last UI license in list order wins.
				if (hasUI)
				{
					isAnyLicense = true;

					String licType = ps.getString(def + ".LicType");
				
					String statusBranch = null;
					if (substateName != null)
					{
						statusBranch = ps.getString(def + ".LicStatusScreen-" + substateName);
					}
					if (statusBranch == null)
					{
						// Falls back to the generic LicStatusScreen when no substate-specific
						// screen exists. If neither exists, the previous BP.Ecid.StatusBranch
						// value is left unchanged.
						statusBranch = ps.getString(def + ".LicStatusScreen");
					}
					if (statusBranch != null)
					{
						ps.setString("BP.Ecid.StatusBranch", statusBranch);
					}
					
					String landingBranch = ps.getString(def + ".LicLandingScreen");
					if (landingBranch != null)
					{
						ps.setString("BP.Ecid.LandingScreen", landingBranch);
					}
					ps.setInt("State.UILicenseID", licenseId);
				}
			}

			// Delete metadata for any substates that were not in an active license.
			String substateKeys[] = ps.getKeys("ActiveLicenseSubstates");
			for (int i=0; i<substateKeys.length; i++)
			{
				String substateKey = "ActiveLicenseSubstates." + substateKeys[i];
				// Children of ActiveLicenseSubstates are compared by id string against
				// licenseIdLookup to find substates that have no matching active license.
				if (licenseIdLookup.get(substateKeys[i]) == null)
				{
					// The ActiveLicense for this license is no longer active.
					Log.d("PropertyUtils", "ActiveLicenseSubstate #" + i + " - remove (license ID " + substateKeys[i] + " is no longer active)");
					ps.hasKey(substateKey);
				}
			}
			
			if (isAnyLicense)
			{
				ps.setInt("BP.IsAnyLicense", 1);
			}
			else
			{
				// When no license has a UI, the status branch is forced to AskSubscribe and both
				// trial notifications are cancelled.
				ps.setInt("BP.IsAnyLicense", 0);
				
				// Remove any UI elements that may have been set up if a license
				// was in use.
				ps.hasKey("State.UILicenseID");
				ps.hasKey("BP.Ecid.LandingScreen");
				ps.setString("BP.Ecid.StatusBranch", "AskSubscribe");
				
				NotificationHelper.cancelTrialExpiredNotice(App.instance.getApplicationContext());
				NotificationHelper.cancelTrialNotice(App.instance.getApplicationContext());
			}
			
			String oldFeatures[] = ps.getKeys("ActiveFeatures");
			// Compares the previous ActiveFeatures children with the new set. Names already
			// present are dropped from newFeatures, so only newly added features are written
			// below, each with the value 1.
			for (int i=0; i<oldFeatures.length; i++)
			{
				if (newFeatures.get(oldFeatures[i]) == null)
				{
					ps.hasKey("ActiveFeatures." + oldFeatures[i]);
				}
				else
				{
					newFeatures.remove(oldFeatures[i]);
				}
			}
			Iterator<String> featureEnum = newFeatures.keySet().iterator();
			while (featureEnum.hasNext())
			{
				String featureKey = featureEnum.next();
				ps.setInt("ActiveFeatures." + featureKey, 1);
			}
		}
	}

	/**
	 * Returns an empty string instead of null when no hash is stored; getCasAccountId follows the
	 * same pattern.
	 */
	public static String getRegistrationHash(PropertySet ps)
	{
		String hash = ps.getString("State.RegistrationHash");
		if (hash == null)
		{
			hash = "";
		}
		return hash;
	}

	public static boolean isFeatureActive(PropertySet ps, String featureName)
	{
		return ps.getBoolean("ActiveFeatures." + featureName);		
	}
	
	// Returns the product name of the ProductList entry at <index>, a default name if it has none,
	// or an empty string if the entry is empty.
	public static String getProductName(PropertySet ps, int index)
	{
		String ret = "";
		String licKey = ps.getString("ProductList[" + index + "]");
		if (!TextUtils.isEmpty(licKey))
		{
			ret = ps.getString(licKey + ".ProductName");
			if (TextUtils.isEmpty(ret))
			{
				ret = "Sample Product";
			}
		}
		return ret;
	}
	
	public static String getCasAccountId(PropertySet ps)
	{
		String accountId = ps.getString("State.CasAccountID");
		if (accountId == null)
		{
			accountId = "";
		}
		return accountId;
	}

	public static String getLicenseType(PropertySet ps)
	{
		// Resolves the type through State.UILicenseID and its Ecid definition; a missing id or a
		// missing definition yields an empty string.
		int licenseId = getUiLicenseId(ps);
		if (licenseId < 0)
		{
			return "";
		}
		String licenseKey = findLicenseDefKey(ps, "Ecid", licenseId);
		if (licenseKey == null)
		{
			return "";
		}
		String licType = ps.getString(licenseKey + ".LicType");
		return (licType == null) ? "" : licType;
	}

	public static String getLicenseSubstate(PropertySet ps)
	{
		int licenseId = getUiLicenseId(ps);
		if (licenseId < 0)
		{
			return "";
		}
		String licenseKey = "ActiveLicenseSubstates." + licenseId;
		String substate = ps.getString(licenseKey + ".LicSubstate");
		return (substate == null) ? "" : substate;
	}

	public static int getUiLicenseId(PropertySet ps)
	{
		return ps.getIntOr("State.UILicenseID", -1);
	}
	
	public static boolean isSubscribed(PropertySet ps)
	{
		String statusBranch = ps.getString("BP.Ecid.StatusBranch");
		return (statusBranch != null && statusBranch.equals("Subscribed"));
	}
	
	public static boolean shouldAddContactsAtEndOfCall()
	{
		PropertySet ps = PropertySet.getInstance();
		int promptType = getPrefInt(ps, "AddContactPromptType", 0);
		// True only when the AddContactsAtEndOfCall pref is set and either the picture controller
		// is inactive or AddContactPromptType is nonzero.
		return (!PictureController.isActive() || promptType != 0) && isPrefSet(ps, "AddContactsAtEndOfCall");
	}

	public static boolean hasPendingAction(PropertySet ps)
	{
		return ps.getInteger("BP.Ecid.PendingActionType") != null;
	}
	
	public static String nextSequenceId(PropertySet ps)
	{
		// The stored id is a hex string. parseLong throws NumberFormatException for non-hex text
		// or for values beyond the signed 64-bit range. A missing or empty id returns null, and
		// nothing is written.
		String currentSequenceId = ps.getString("Private.st.sq");
		if (TextUtils.isEmpty(currentSequenceId))
		{
			return null;
		}
		long number = Long.parseLong(currentSequenceId, 16);
		number ++;
		byte nextSequenceIdBytes[] = new byte[8];
		// The incremented value is written back as 8 bytes, hex-encoded and saved, so each call
		// advances the stored sequence by one.
		writeLongLittleEndian(nextSequenceIdBytes, number, 0);
		String nextSequenceId = EcidUtils.toHex(nextSequenceIdBytes);
		ps.setString("Private.st.sq", nextSequenceId);
		return nextSequenceId;
	}

	public static boolean isShutdown(PropertySet ps)
	{
		return ps.getBoolean("BP.IsShutdown");
	}
	
	public static boolean isApplicationDisabled(PropertySet ps)
	{
		return ps.getBoolean("State.DisableApplication");
	}
	
	// Returns an array of all Strings for a particular key.
	public static String[] getStringArrayValue(PropertySet ps, String id)
	{
		// Reads the entries id[0] through id[size-1], passing the app's language code as the
		// second lookup argument, and skips null results. The returned array can therefore be
		// shorter than getSize.
		ArrayList<String> arrayList = new ArrayList<String>();
		String lang = EcidUtils.getLanguageCode(App.instance);
		int size = ps.getSize(id);
		for (int i=0; i<size; i++)
		{
			String thisValue = ps.getStringOr(id + "[" + i + "]", lang);
			if (thisValue != null)
			{
				arrayList.add(thisValue);
			}
		}
		size = arrayList.size();
		return (size > 0) ? arrayList.toArray(new String[size]) : new String[0];
	}
	
	public static boolean isCnamFilterMatch(PropertySet ps, String phoneNumber)
	{
		boolean ret = false;
		String cnamFilterNPANXXs[] = getStringArrayValue(ps, "Ops.CnamFilters");
		for (int i=0; i<cnamFilterNPANXXs.length; i++)
		{
			// Compares the whole phoneNumber case-insensitively against each filter entry; no
			// prefix matching happens here.
			if (cnamFilterNPANXXs[i].equalsIgnoreCase(phoneNumber))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}

	// Combines two strings with the value stored under <key>.
	public static String combineWithPropertyValue(PropertySet ps, String first, String second, String key)
	{
		// Hashes the two strings plus the stored value with EcidUtils.md5Hex. The stored value may
		// be null if the key is missing.
		return EcidUtils.md5Hex(new String[] { first, second, ps.getString(key) });
	}

	/**
	 * Returns the key of the first definition under <defProto>.LicDefs whose LicId equals
	 * licenseId, for example "Ecid.LicDefs[2]", or null if none matches. Definitions without a
	 * LicId read as -1, so passing -1 matches them.
	 */
	public static String findLicenseDefKey(PropertySet ps, String defProto, int licenseId)
	{
		String licDefsProto = defProto + ".LicDefs";
		int size = ps.getSize(licDefsProto);
		for (int i=0; i<size; i++)
		{
			String licDefKey = licDefsProto + "[" + i + "]";
			int currentLicenseId = ps.getIntOr(licDefKey + ".LicId", -1);
			if (currentLicenseId == licenseId)
			{
				return licDefKey;
			}
		}
		return null;
	}

	public static String findActiveLicenseKey(PropertySet ps, int licId)
	{
		// Returns the key of the first ActiveLicense with the given ID, or null.
		String licActiveKey = null;
		int size = ps.getSize("ActiveLicenses");
		for (int i=0; i<size; i++)
		{
			String licKey = "ActiveLicenses[" + i + "]";
			int currentLicId = ps.getIntOr(licKey + ".LicId", -1);
			if (currentLicId == licId)
			{
				licActiveKey = licKey;
				break;
			}
		}
		return licActiveKey;
	}

	// Note that <index> indicates the nth offerable license, not the nth license.
	public static String findOfferableLicenseKey(PropertySet ps, String defProto, int index)
	{
		String ret = null;
		String licDefsProto = defProto + ".LicDefs";
		int size = ps.getSize(licDefsProto);
		// Only offerable definitions decrement index. For example, with definitions [A offerable,
		// B not, C offerable] and index 1, A is skipped (index becomes 0), B is skipped, and C is
		// returned. An index of zero or below returns the first offerable definition.
		for (int i=0; i<size; i++)
		{
			String licenseKey = licDefsProto + "[" + i + "]";
			boolean canOffer = ps.getBoolean(licenseKey + ".LicCanBeOffered");
			if (canOffer)
			{
				if (index <= 0)
				{
					ret = licenseKey;
					break;
				}
				index --;
			}
		}
		return ret;
	}
	
	public static boolean hasActionSource(PropertySet ps)
	{
		return ps.getBoolean("State.ActionSource");
	}

	public static void clearPendingAction()
	{
		PropertySet ps = PropertySet.getInstance();
		synchronized (ps)
		{
			clearPendingActionState(ps);
		}
	}

	public static void clearPendingActionState(PropertySet ps)
	{
		ps.hasKey("BP.Ecid.PendingActionType");
		ps.hasKey("BP.Ecid.PendingAction");
		ps.hasKey("BP.Ecid.PendingActionLicenseID");
	}

	public static void clearActionSource(PropertySet ps)
	{
		ps.hasKey("State.ActionSource");
		ps.hasKey("State.ActionDate");
	}
	
	public static void recordAction(int actionSource)
	{
		PropertySet ps = PropertySet.getInstance();
		synchronized (ps)
		{
			recordActionSourceAndDate(ps, actionSource);
		}
	}
	
	/**
	 * Records the source together with the current time in State.ActionDate; putActionExtras later
	 * reads both values as a pair.
	 */
	public static void recordActionSourceAndDate(PropertySet ps, int actionSource)
	{
		synchronized (ps)
		{
			Date now = new Date();
			ps.setInt("State.ActionSource", actionSource);
			ps.setDate("State.ActionDate", now);
		}
	}

	public static void setPendingActionAndClearLicense(PropertySet ps, int actionType)
	{
		synchronized (ps)
		{
			applyPendingActionText(ps, actionType);
			ps.hasKey("BP.Ecid.PendingActionLicenseID");
		}
	}
	
	public static void setPendingActionWithLicense(int actionType, int licenseId)
	{
		PropertySet ps = PropertySet.getInstance();
		setPendingActionForLicense(ps, actionType, licenseId);
	}

	public static void setPendingActionForLicense(PropertySet ps, int actionType, int licenseId)
	{
		synchronized (ps)
		{
			applyPendingActionText(ps, actionType);
			ps.setInt("BP.Ecid.PendingActionLicenseID", licenseId);
		}
	}

	/**
	 * Unknown action types store the text "Unknown action" but still record the numeric type, so
	 * hasPendingAction becomes true for any actionType.
	 */
	protected static void applyPendingActionText(PropertySet ps, int actionType)
	{
		switch (actionType)
		{
		case 0:
			ps.setString("BP.Ecid.PendingAction", "{calc.systemString (2131034255)}");
			break;
		case 1:
			ps.setString("BP.Ecid.PendingAction", "{calc.systemString (2131034216)}");
			break;
		default:
			ps.setString("BP.Ecid.PendingAction", "Unknown action");
			break;
		}
		ps.setInt("BP.Ecid.PendingActionType", actionType);
	}

	public static void setPrefFlag(PropertySet ps, String prefKey, boolean prefVal)
	{
		synchronized (ps)
		{
			ps.setInt("State.Prefs." + prefKey, prefVal ? 1 : 0);
		}
	}

	public static void setPrefInt(String prefKey, int prefVal)
	{
		writePrefInt(PropertySet.getInstance(), prefKey, prefVal);
	}
	
	public static void writePrefInt(PropertySet ps, String prefKey, int prefVal)
	{
		synchronized (ps)
		{
			ps.setInt("State.Prefs." + prefKey, prefVal);
		}
	}

	public static boolean isPrefSet(PropertySet ps, String prefKey)
	{
		return ps.getBoolean("State.Prefs." + prefKey);
	}

	public static int getPrefInt(PropertySet ps, String prefKey, int defaultValue)
	{
		return ps.getIntOr("State.Prefs." + prefKey, defaultValue);
	}
	
	public static void putActionExtras(PropertySet ps, Intent intent)
	{
		synchronized (ps)
		{
			// Extras are added only when an action source is recorded, and clearActionSource runs
			// right after inside the same lock. The event time is the stored ActionDate in
			// milliseconds since the epoch.
			if (hasActionSource(ps))
			{
				intent.putExtra("actionsource", ps.getIntOr("State.ActionSource", 0));
				intent.putExtra("eventtime", ps.getDate("State.ActionDate").getTime());
				clearActionSource(ps);
			}
		}
	}

	// *****************************************************************************
	// Helper functions for generating 8-byte UUIDs
	// *****************************************************************************
	
	public static String randomIdString()
	{
		return EcidUtils.toHex(randomUuidBytes());
	}

	/**
	 * Takes only the 64 most significant bits of a random type-4 UUID, so a few of those bits are
	 * the fixed version field rather than random.
	 */
	public static byte[] randomUuidBytes()
	{
		UUID uuid = UUID.randomUUID();
		byte bytes[] = new byte[8];
		writeLongLittleEndian(bytes, uuid.getMostSignificantBits(), 0);
		return bytes;
	}
	
	/**
	 * Writes the most significant byte first: the low byte goes to data[offset+7] and the high
	 * byte to data[offset]. For example, 0x0102 gives the bytes 00 00 00 00 00 00 01 02. offset+8
	 * must not exceed data.length, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public static void writeLongLittleEndian(byte data[], long value, int offset)
	{
		int n = offset + 8;
		data[--n] = (byte)value;
		value >>= 8;
		data[--n] = (byte)value;
		value >>= 8;
		data[--n] = (byte)value;
		value >>= 8;
		data[--n] = (byte)value;
		value >>= 8;
		data[--n] = (byte)value;
		value >>= 8;
		data[--n] = (byte)value;
		value >>= 8;
		data[--n] = (byte)value;
		value >>= 8;
		data[--n] = (byte)value;
	}

}
