/*
 * Caches printer settings fetched with an allconfig JSON query and sends changes back as a single
 * JSON object. getConfig and sendConfig both check each entry against the cache first, ignoring
 * rejections, then send the whole map over the resolved connection. getConfig also parses the
 * reply into a string map.
 */
package app.settings.parse;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.settings.SettingsException;

import app.printer.connection.Connection;

import java.util.Map;

public class PrinterSettings extends SettingsCache {
	
	private Connection connection;
	
	public PrinterSettings(Connection connection) {
		this.connection = connection;
	}
	
	@Override
	protected byte[] fetchData() throws ConnectionException {
		Connection con = ConnectionResolver.resolve(connection);

		String query = "{}{\"allconfig\":null}";
		// SettingsCache passes this reply to SettingsParser, which reads the allconfig entry from
		// it.
		byte[] response = con.transceiveUntil(query.getBytes(), con.getTimeout(), con.getAvailableBytes(), new JsonResponseCheck());
	
		return response;
	}
	
	

	public Map<String, String> getConfig(Map<String, String> config) throws SettingsException {
		byte[] configureResponse = applyAll(config);
		
		try {
			return JsonHelper.parseResponse(configureResponse);
		} catch (ZebraIllegalArgumentException e) {
			throw new SettingsException(e.getLocalizedMessage());
		}
	}

	public void sendConfig(Map<String, String> config) throws SettingsException {
		applyAll(config);
	}
	

	private byte[] sendBytes(Map<String, String> config) throws SettingsException {
		byte[] buffer = JsonHelper.toJsonBytes(config);
		Connection con = ConnectionResolver.resolve(this.connection);
		try {
			return con.transceiveUntil(buffer, con.getTimeout(), con.getAvailableBytes(), new JsonResponseCheck());
		} catch (ConnectionException e) {
			throw new SettingsException(e.getMessage());
		}
	}


	private byte[] applyAll(Map<String, String> config) throws SettingsException {
		// When the cache is empty, the first setSetting call triggers refresh, which adds a round
		// trip before the send.
		for (String key : config.keySet()) {
			try {
				// Null values skip this check but stay in the map that is sent.
				if (config.get(key) != null) {
					setSetting(key, config.get(key));
				}
			} catch (SettingsException e) {
				// invalid settings are still sent to the printer
			}
		}

		return sendBytes(config);
	}
	

}
