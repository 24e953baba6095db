/*
 * Reads the printer's configured alerts. getAlerts sends one JSON query for alerts.configured over
 * the open side of the connection and waits until the reply parses as JSON. It then splits the
 * returned value into PrinterAlert objects: entries are separated by pipes and fields by commas.
 */
package app.settings.parse;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.printer.PrinterAlert;
import com.zebra.sdk.settings.AlertCondition;
import com.zebra.sdk.settings.AlertDestination;

import app.printer.connection.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlertReader {

	private Connection connection;
	
	
	public AlertReader(Connection connection) {
		this.connection = connection;
	}
	
	public List<PrinterAlert> getAlerts() throws ConnectionException, ZebraIllegalArgumentException {
		return readAlerts();
	}
	

	private ArrayList<PrinterAlert> readAlerts() throws ConnectionException, ZebraIllegalArgumentException {
		ArrayList<PrinterAlert> ret = new ArrayList<PrinterAlert>();

		// A DualConnection is narrowed to a single link here, so the query and its reply travel
		// over the same side.
		Connection con = ConnectionResolver.resolve(connection);

		// The key is sent with a null value, and the reply is expected to map the same key to its
		// text, which is read below.
		String query = "{}{\"alerts.configured\":null}";
		
		// JsonResponseCheck tells transceiveUntil that the reply is complete once the bytes
		// received parse as JSON.
		byte[] response = con.transceiveUntil(query.getBytes(), con.getTimeout(), con.getAvailableBytes(), new JsonResponseCheck());
		Map<String, String> map = JsonHelper.parseResponse(response);
		String list = map.get("alerts.configured");
		
		// A missing or blank value gives an empty list rather than an error.
		if (list != null && !list.trim().equals("")) {
			// Example: two entries joined by a pipe give two alerts; because each entry is split
			// on commas, a message that contains a comma gives more than 8 fields and is rejected.
			for (String alert : list.split("\\|")) {
				String[] elements = alert.split(",");

				// an alert has 7 fields, or 8 when a message is included
				if (elements.length != 7 && elements.length != 8)
					throw new ZebraIllegalArgumentException("Invalid alert [" + alert + "] from printer.");

				AlertCondition conditionType = AlertCondition.createAlertCondition(elements[0]);
				AlertDestination destinationType = AlertDestination.createAlertDestination(elements[1]);
				// Flags are true only for an exact uppercase Y; any other text, including a
				// lowercase y, counts as false.
				boolean sendOnce = elements[2].equals(Y_VALUE);
				boolean audibleAlarm = elements[3].equals(Y_VALUE);
				String licPlate = elements[4];
				String interval = elements[5];
				boolean enabled = elements[6].equals(Y_VALUE);

				// Without an eighth field the message is an empty string, never null.
				String msg = elements.length > 7 ? elements[7] : "";

				try {
					ret.add(new PrinterAlert(conditionType, destinationType, msg, sendOnce, audibleAlarm, licPlate, Integer.parseInt(interval), enabled));
				}
				// if the interval is not an integer, we set the interval to zero
				catch (NumberFormatException e){
					ret.add(new PrinterAlert(conditionType, destinationType, msg, sendOnce, audibleAlarm, licPlate, 0, enabled));
				}
			}
		}

		return ret;
	}
	
	
	// Constants for strings in settings
	private static final String Y_VALUE = "Y";

}
