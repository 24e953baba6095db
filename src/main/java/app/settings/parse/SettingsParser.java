package app.settings.parse;

import com.zebra.sdk.device.ZebraIllegalArgumentException;
import com.zebra.sdk.settings.Setting;

import printer.filetransfer.ObjectMapperHolder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

public class SettingsParser {
	protected Map<String, Setting> settings;
	
	public SettingsParser(Map<String, Setting> settingsMap) {
		this.settings = settingsMap;
	}
	
	private String escapeControls(String s) {
		if (s != null) {
			s = s.replace("\\b", "\\\\b");
			s = s.replace("\\f", "\\\\f");
			s = s.replace("\\n", "\\\\n");
			s = s.replace("\\r", "\\\\r");
			s = s.replace("\\t", "\\\\t");
		}
		
		return s;
	}


	public Charset defaultCharset(){
		return Charset.defaultCharset();
	}

	
	protected void load(byte[] data) throws ZebraIllegalArgumentException {
		try {
			// by default we attempt to parse as the platform's default character set
			String dataString = new String(data, defaultCharset());
			parseSettings(dataString);
		} catch (Exception e) {
			try {
				// then as UTF-8 if that fails
				String dataString = new String(data, "UTF-8");
				parseSettings(dataString);
			} catch (Exception e2) {
				throw new ZebraIllegalArgumentException(e2.getLocalizedMessage());
			}
		}			
	}
	
	private void parseSettings(String str) throws IOException {
		com.fasterxml.jackson.core.type.TypeReference<Map<String, Map<String, Setting>>> ref = new com.fasterxml.jackson.core.type.TypeReference<Map<String, Map<String, Setting>>>() {};

		str = escapeControls(str);
		Map<String, Map<String, Setting>> map = ObjectMapperHolder.getInstance().readValue(str, ref);
		settings.putAll(map.get("allconfig"));
	}
}
