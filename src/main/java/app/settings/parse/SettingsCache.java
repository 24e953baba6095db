/*
 * Holds a map of Setting objects that subclasses fill through fetchData. The map is loaded lazily
 * on the first read while it is empty, and refresh replaces it as a whole. setSetting checks the
 * read-only flag and range before updating a setting in place.
 */
package app.settings.parse;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.settings.Setting;
import com.zebra.sdk.settings.SettingsException;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SettingsCache {

	/**
	 * LinkedHashMap keeps the keys in the order the parser inserted them.
	 */
	protected Map<String,Setting> settings = new LinkedHashMap<String, Setting>();

	
	public Map<String, Setting> getSettings() throws SettingsException {
 		// Load the settings if we haven't gotten them yet
 		if ((settings == null) || settings.isEmpty())
 			refresh();
 		return settings;
 	}

 	public Setting getSetting(String key) throws SettingsException {
 		Setting result = getSettings().get(key);

 		if (result == null)
 			throw new SettingsException("Setting [" + key + "] not found.");
 		
 		return result;
 	}

	protected abstract byte[] fetchData() throws ConnectionException;

	
 	public void refresh() throws SettingsException {
 		try {
 			byte[] data = fetchData();
			// Empty data keeps the previous map; because parsing fills a new map, a failed parse
			// also leaves the old settings in place.
			if (data.length > 0) {
				Map<String, Setting> map = new LinkedHashMap<String, Setting>();
				SettingsParser parser = new SettingsParser(map);
				parser.load(data);
				this.settings = map;
 			}
 		} catch (ConnectionException c) {
 			throw new SettingsException(c.getLocalizedMessage());
 		} catch (Exception p) {
 			throw new SettingsException("Malformed settings data");
 		}
 	}

	public void setSetting(String variable, String value) throws SettingsException {
		Setting setting = getSetting(variable);
		
	    if ( setting != null ) {
	  		if ( setting.isReadOnly() ){
	 			throw new SettingsException( "Setting [" + variable + "] is read only." );
	 		} else {
	 			boolean valid = false;
	 			 
	 			try {
	 				valid = setting.isValid( value );
	 			} catch (NumberFormatException e) {
	 				throw new SettingsException("Error in range check for [" + variable + "] with value [" + value + "]");
	 			}
	 			
	 			if (valid) {
					if (setting.getValue() == null || !setting.getValue().equals(value) || setting.isWriteOnly()) {
		 				// Only update when the value changed or the setting is write-only
						setting.setValue(value);

						// Update our map so it reflects the new value
						Map<String, Setting> map = getSettings();
						if (map != null) {
							// Removing before putting moves the key to the end of the insertion
							// order; the Setting itself was already changed in place.
							map.remove(variable);
							map.put(variable, setting);
						}
					} 	
 				} else {
	 				throw new SettingsException( "Setting [" + variable + "] is not in range [" + setting.getRange() + "]" );
	 			}
	 		}
	    } 
	}
	
	
}
